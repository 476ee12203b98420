/*
 * Mutable event carrying one of four states, set through chainable setters so that an event can be
 * built in one expression, for example new UserPrivacyEvent().setSuccess(). Only FAILED also
 * records an exception.
 */
package com.jalrevio.runtime.interceptors;

/**
 * 用户协议弹出的事件
 */
public class UserPrivacyEvent {
    private final int START = 1;
    private final int SUCCESS = 2;
    private final int SKIPPED = 3;
    private final int FAILED = 4;

    private Exception exception;
    /**
     * Starts at 0, which matches none of the constants, so a fresh event returns false from every
     * is method.
     */
    private int state;

    public UserPrivacyEvent() {

    }

    public boolean isSuccess() {
        return state == SUCCESS;
    }

    public boolean isFailed() {
        return state == FAILED;
    }

    public boolean isStart() {
        return state == START;
    }

    public UserPrivacyEvent setSuccess() {
        state = SUCCESS;
        return this;
    }

    public UserPrivacyEvent setSkipped() {
        state = SKIPPED;
        return this;
    }

    public UserPrivacyEvent setFailed(Exception e) {
        state = FAILED;
        exception = e;
        return this;
    }

    public UserPrivacyEvent setStart() {
        state = START;
        return this;
    }

    @Override
    public String toString() {
        return "UserPrivacyEvent{" +
                "flag=" + state +
                ", exception=" + exception +
                '}';
    }
}
