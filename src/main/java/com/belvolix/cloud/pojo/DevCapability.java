/*
 * Describes what a device offers as 31 int fields, each with a plain getter and setter that store
 * and return the value unchanged. The fields fall into detector and output counts, support_ values
 * for features, channel and port counts, and video and audio format codes. Every field is a
 * primitive int, so an unset field reads 0, and 0 cannot be told apart from an explicit zero.
 */
package com.belvolix.cloud.pojo;

public class DevCapability {
    /**
     * Count fields. They are signed ints and nothing here rejects negative values, so consumers
     * that loop up to these counts should guard against them.
     */
    private int smoke_detector_num;
    private int fire_detector_num;
    private int alarm_inport_num;
    private int alarm_outport_num;
    private int tearbomb_num;
    /**
     * Spelled with a capital N, unlike the other _num fields; the getter and setter repeat that
     * spelling, so anything matching by name must use extinguishbomb_Num.
     */
    private int extinguishbomb_Num;
    /**
     * The support_ fields are ints, not booleans, and no code here limits them to 0 or 1. Callers
     * comparing with == 1 and callers testing != 0 can disagree on any other value.
     */
    private int support_iptalk;
    private int support_iaai;
    private int support_vlpr;
    private int support_line_detection;
    private int support_field_detection;
    private int support_enter_region;
    private int support_exit_region;
    private int support_leave_goods;
    private int support_take_goods;
    private int support_loiter_detection;
    /**
     * Channel counts: local video, audio and IP video channels are held separately, so a total
     * channel count means adding video_chan_num and video_ipchan_num yourself.
     */
    private int video_chan_num;
    private int audio_chan_num;
    private int video_ipchan_num;
    /**
     * Number of alarm subsystems, held alongside the hardware counts as another plain int.
     */
    private int alarm_subsystem_num;
    /**
     * Hardware interface counts: disks, RS-232 and RS-485 ports, Ethernet, VGA, wireless and
     * Wi-Fi. Each is independent, and none is derived from another.
     */
    private int disk_num;
    private int rs232_num;
    private int rs485_num;
    private int ethernet_num;
    private int vga_num;
    private int wireless_num;
    private int wifi_num;
    /**
     * Protocol codes for the main, sub and second sub video streams, stored as raw ints with no
     * mapping to names in this class.
     */
    private int video_mainproto;
    private int video_subproto;
    private int video_sub2proto;
    /**
     * Audio format code, likewise a raw int with no conversion here.
     */
    private int audio_format;

    /**
     * The getters return the stored int directly, so a capability object built without calling the
     * setters reports 0 for everything.
     */
    public int getSmoke_detector_num() {
        return smoke_detector_num;
    }

    public void setSmoke_detector_num(int smoke_detector_num) {
        this.smoke_detector_num = smoke_detector_num;
    }

    public int getFire_detector_num() {
        return fire_detector_num;
    }

    public void setFire_detector_num(int fire_detector_num) {
        this.fire_detector_num = fire_detector_num;
    }

    public int getAlarm_inport_num() {
        return alarm_inport_num;
    }

    public void setAlarm_inport_num(int alarm_inport_num) {
        this.alarm_inport_num = alarm_inport_num;
    }

    public int getAlarm_outport_num() {
        return alarm_outport_num;
    }

    public void setAlarm_outport_num(int alarm_outport_num) {
        this.alarm_outport_num = alarm_outport_num;
    }

    public int getTearbomb_num() {
        return tearbomb_num;
    }

    public void setTearbomb_num(int tearbomb_num) {
        this.tearbomb_num = tearbomb_num;
    }

    /**
     * Getter and setter keep the field's capital N, so they do not follow the lower-case pattern
     * of the other count accessors.
     */
    public int getExtinguishbomb_Num() {
        return extinguishbomb_Num;
    }

    public void setExtinguishbomb_Num(int extinguishbomb_Num) {
        this.extinguishbomb_Num = extinguishbomb_Num;
    }

    /**
     * Returns the raw int; callers decide how to treat values other than 0 and 1.
     */
    public int getSupport_iptalk() {
        return support_iptalk;
    }

    public void setSupport_iptalk(int support_iptalk) {
        this.support_iptalk = support_iptalk;
    }

    public int getSupport_iaai() {
        return support_iaai;
    }

    public void setSupport_iaai(int support_iaai) {
        this.support_iaai = support_iaai;
    }

    public int getSupport_vlpr() {
        return support_vlpr;
    }

    public void setSupport_vlpr(int support_vlpr) {
        this.support_vlpr = support_vlpr;
    }

    public int getSupport_line_detection() {
        return support_line_detection;
    }

    public void setSupport_line_detection(int support_line_detection) {
        this.support_line_detection = support_line_detection;
    }

    public int getSupport_field_detection() {
        return support_field_detection;
    }

    public void setSupport_field_detection(int support_field_detection) {
        this.support_field_detection = support_field_detection;
    }

    public int getSupport_enter_region() {
        return support_enter_region;
    }

    public void setSupport_enter_region(int support_enter_region) {
        this.support_enter_region = support_enter_region;
    }

    public int getSupport_exit_region() {
        return support_exit_region;
    }

    public void setSupport_exit_region(int support_exit_region) {
        this.support_exit_region = support_exit_region;
    }

    public int getSupport_leave_goods() {
        return support_leave_goods;
    }

    public void setSupport_leave_goods(int support_leave_goods) {
        this.support_leave_goods = support_leave_goods;
    }

    public int getSupport_take_goods() {
        return support_take_goods;
    }

    public void setSupport_take_goods(int support_take_goods) {
        this.support_take_goods = support_take_goods;
    }

    public int getSupport_loiter_detection() {
        return support_loiter_detection;
    }

    public void setSupport_loiter_detection(int support_loiter_detection) {
        this.support_loiter_detection = support_loiter_detection;
    }

    /**
     * Local video channel count only; IP channels come from getVideo_ipchan_num.
     */
    public int getVideo_chan_num() {
        return video_chan_num;
    }

    public void setVideo_chan_num(int video_chan_num) {
        this.video_chan_num = video_chan_num;
    }

    public int getAudio_chan_num() {
        return audio_chan_num;
    }

    public void setAudio_chan_num(int audio_chan_num) {
        this.audio_chan_num = audio_chan_num;
    }

    public int getVideo_ipchan_num() {
        return video_ipchan_num;
    }

    public void setVideo_ipchan_num(int video_ipchan_num) {
        this.video_ipchan_num = video_ipchan_num;
    }

    public int getAlarm_subsystem_num() {
        return alarm_subsystem_num;
    }

    public void setAlarm_subsystem_num(int alarm_subsystem_num) {
        this.alarm_subsystem_num = alarm_subsystem_num;
    }

    public int getDisk_num() {
        return disk_num;
    }

    public void setDisk_num(int disk_num) {
        this.disk_num = disk_num;
    }

    public int getRs232_num() {
        return rs232_num;
    }

    public void setRs232_num(int rs232_num) {
        this.rs232_num = rs232_num;
    }

    public int getRs485_num() {
        return rs485_num;
    }

    public void setRs485_num(int rs485_num) {
        this.rs485_num = rs485_num;
    }

    public int getEthernet_num() {
        return ethernet_num;
    }

    public void setEthernet_num(int ethernet_num) {
        this.ethernet_num = ethernet_num;
    }

    public int getVga_num() {
        return vga_num;
    }

    public void setVga_num(int vga_num) {
        this.vga_num = vga_num;
    }

    public int getWireless_num() {
        return wireless_num;
    }

    public void setWireless_num(int wireless_num) {
        this.wireless_num = wireless_num;
    }

    public int getWifi_num() {
        return wifi_num;
    }

    public void setWifi_num(int wifi_num) {
        this.wifi_num = wifi_num;
    }

    /**
     * Returns the stored protocol code unchanged; this class does no lookup or validation.
     */
    public int getVideo_mainproto() {
        return video_mainproto;
    }

    public void setVideo_mainproto(int video_mainproto) {
        this.video_mainproto = video_mainproto;
    }

    public int getVideo_subproto() {
        return video_subproto;
    }

    public void setVideo_subproto(int video_subproto) {
        this.video_subproto = video_subproto;
    }

    public int getVideo_sub2proto() {
        return video_sub2proto;
    }

    public void setVideo_sub2proto(int video_sub2proto) {
        this.video_sub2proto = video_sub2proto;
    }

    public int getAudio_format() {
        return audio_format;
    }

    /**
     * Accepts any int, including codes that no consumer understands.
     */
    public void setAudio_format(int audio_format) {
        this.audio_format = audio_format;
    }
}
