/*
 * A message object sent over the default EventBus. The Action constants name what happened, and
 * what, obj and message carry optional payload. Both static post helpers drop null input, so
 * subscribers never get a null Event through them. setObj and setWhat return the same instance for
 * chaining, while setMessage returns nothing.
 */
package com.pririto.trans.bean;

import org.greenrobot.eventbus.EventBus;

public class Event
{
    /**
     * Declared as an annotation type but used only to hold string constants, whose fields are
     * implicitly public static final.
     */
    public @interface Action
    {
        String VIP = "VIP";
        String PAID = "PAID";
        String GOODS = "GOODS";
        String ACCOUNT = "ACCOUNT";
        String EXIT_APP = "EXIT_APP";
        String AgreeComplete = "AgreeComplete";
        String DATA_MAIN_CLEARED = "DATA_MAIN_CLEARED";
        String DATA_DICT_CLEARED = "DATA_DICT_CLEARED";
        String DATA_FAVORITE_CLEARED = "DATA_FAVORITE_CLEARED";
        String AuthorizationFailed = "AuthorizationFailed";
        String TTS_NOT_SUPPORT_LANG = "TTS_NOT_SUPPORT_LANG";
    }

    private String action;
    /**
     * Stays 0 unless setWhat is called.
     */
    private int what;
    private Object obj;
    private String message;

    public static void post(Event event)
    {
        if (event == null)
        {
            return;
        }
        EventBus.getDefault().post(event);
    }

    public static void post(String action)
    {
        if (action == null)
        {
            return;
        }
        EventBus.getDefault().post(new Event(action));
    }

    public Event(String action)
    {
        this.action = action;
    }

    public String getAction()
    {
        return action;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public Event setObj(Object obj)
    {
        this.obj = obj;
        return this;
    }

    public Object getObj()
    {
        return obj;
    }

    public int getWhat()
    {
        return what;
    }

    public Event setWhat(int what)
    {
        this.what = what;
        return this;
    }

    /**
     * Calling equals on the constant instead of on action means a null action yields false instead
     * of throwing.
     */
    public boolean isAuthorizationFailed()
    {
        return Action.AuthorizationFailed.equals(action);
    }
}
