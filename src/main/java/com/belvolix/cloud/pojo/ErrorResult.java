package com.belvolix.cloud.pojo;

/**
 * Generic reply envelope {"error_code":int,"error_msg":"..."}. error_code 0 is success;
 * error_msg is null when the key is absent, which some callers take as success.
 */
public class ErrorResult {
    private int error_code;
    private String error_msg;

    @Override
    public String toString() {
        return "ErrorResult{" +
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
