/*
 * Holds audio bytes in a 512 KiB circular array. write stores any length and wraps to the start,
 * read always takes 440 bytes, and the two positions move on independently.
 */
package com.belvolix.cloud.utils;

/**
 * Description:音频buffer
 */
public class AudioBufferUtils {
    /**
     * 512*1024 = 524288 bytes.
     */
    private static final int MAX_SIZE = 512*1024;//最大容量
    private byte[] audioBuffer = new byte[MAX_SIZE];
    private int writePos=0;
    private int readPos=0;

    public AudioBufferUtils(){
    }

    //写缓冲
    public void write(byte[] writeBuffer, int len){
        // Example of a wrap: with writePos 524000 and len 500, temp is 288, so 288 bytes go to the
        // tail and 212 go to the head. The 524500 - 524288 step then sets writePos to 212.
        int temp = MAX_SIZE - writePos;
        if(len<=temp){
            System.arraycopy(writeBuffer, 0, audioBuffer, writePos, len);
        }else{
            System.arraycopy(writeBuffer, 0, audioBuffer, writePos, temp);
            System.arraycopy(writeBuffer, temp, audioBuffer, 0, len-temp);
        }
        writePos = writePos + len;
        if(writePos >= MAX_SIZE)
            writePos = writePos - MAX_SIZE;
    }

    //读缓冲
    public byte[] read(){
        byte[] readBuffer = new byte[440];
        //缓冲区尾部不够读时，剩余部分从缓冲区头部继续读
        int canRead = MAX_SIZE - readPos;
        if(canRead>=440){
            System.arraycopy(audioBuffer, readPos, readBuffer, 0, 440);
        }else{
            int before = MAX_SIZE - readPos;
            System.arraycopy(audioBuffer, readPos, readBuffer, 0, before);
            System.arraycopy(audioBuffer, 0, readBuffer, before, 440-before);
        }
        readPos = readPos + 440;
        if(readPos>=MAX_SIZE)
            readPos = readPos - MAX_SIZE;
        return readBuffer;
    }

    public int getReadableLen(){
        // With readPos 524000 and writePos 100, this gives 288 + 100 = 388. Equal positions give
        // 0.
        return  readPos>writePos? MAX_SIZE-readPos+writePos : writePos - readPos;
    }

    public void clear(){
        // A fresh array zeroes any stale audio data.
        audioBuffer = new byte[MAX_SIZE];
        readPos = 0;
        writePos = 0;
    }
}
