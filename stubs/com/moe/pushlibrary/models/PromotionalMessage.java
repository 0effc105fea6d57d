/* Stands in for MoEngage's PromotionalMessage: the details of a campaign message. */
package com.moe.pushlibrary.models;

import org.json.JSONObject;

public class PromotionalMessage {
    public JSONObject msg_details;
}
