package com.zaldalia.P84.lib.inter;

/**
 * The outcome of a firmware check, transfer or key check.
 */
public interface IResult {
    void onSuccess();

    /** A short code, or the server's prompt with its code. */
    void onFail(String code);

    void onProgress(int done, int total);
}
