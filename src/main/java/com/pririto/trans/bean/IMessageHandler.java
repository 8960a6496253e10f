/*
 * Callback contract that lets a class receive and handle an android.os.Message.
 */
package com.pririto.trans.bean;

import android.os.Message;

public interface IMessageHandler
{
    void onHandleMessage(Message msg);
}
