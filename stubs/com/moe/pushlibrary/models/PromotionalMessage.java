package com.moe.pushlibrary.models;

import org.json.JSONObject;

/** Stands in for MoEngage's PromotionalMessage: the details of a campaign message. */
public class PromotionalMessage {
    public JSONObject msg_details;
}
