package com.belvolix.cloud.pojo;

/**
 * Reply of applyDevBind (bind a device by its serial number):
 * {"error_code":int,"error_msg":"..."}, error_code 0 is success.
 */
public class ApplyDevBindResult {
    private int error_code;
    private String error_msg;

    @Override
    public String toString() {
        return "ApplyDevBindResult{" +
                "error_code=" + error_code +
                ", error_msg='" + error_msg + '\'' +
                '}';
    }

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }
}
