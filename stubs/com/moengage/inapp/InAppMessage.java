/* Stands in for MoEngage's InAppMessage: a campaign's rules and the text it shows. */
package com.moengage.inapp;

public class InAppMessage {
    public enum InAppType { GENERAL, SMART }

    public static class Rules {
        public String campaignId;
        public InAppType type = InAppType.GENERAL;
    }

    public final Rules rules = new Rules();
    public String title;
    public String content;
}
