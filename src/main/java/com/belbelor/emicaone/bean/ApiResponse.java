/*
 * Generic JSON wrapper whose single payload sits under a "data" key.
 */
package com.belbelor.emicaone.bean;

public class ApiResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
