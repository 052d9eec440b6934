/*
 * Holds one inbox message as public string fields and prints all of them in toString.
 */
package com.tms.sdk.model;

public class InboxMessage {
    /**
     * id starts at "-1" while every other field starts empty, so a fresh object prints no null
     * values.
     */
    public String id = "-1";
    public String userMsgId = "";
    public String msgGrpNm = "";
    public String appLink = "";
    public String iconName = "";
    public String msgId = "";
    public String pushTitle = "";
    public String pushMsg = "";
    public String pushImg = "";
    public String msgText = "";
    public String map1 = "";
    public String map2 = "";
    public String map3 = "";
    public String msgType = "";
    public String readYn = "";
    public String delYn = "";
    public String expireDate = "";
    public String regDate = "";
    public String msgGrpCd = "";

    @Override
    public String toString() {
        // Prints all 19 fields in declaration order, each quoted, for example Msg{id='-1',
        // userMsgId='', ...} for a new object.
        return "Msg{" +
                "id='" + id + '\'' +
                ", userMsgId='" + userMsgId + '\'' +
                ", msgGrpNm='" + msgGrpNm + '\'' +
                ", appLink='" + appLink + '\'' +
                ", iconName='" + iconName + '\'' +
                ", msgId='" + msgId + '\'' +
                ", pushTitle='" + pushTitle + '\'' +
                ", pushMsg='" + pushMsg + '\'' +
                ", pushImg='" + pushImg + '\'' +
                ", msgText='" + msgText + '\'' +
                ", map1='" + map1 + '\'' +
                ", map2='" + map2 + '\'' +
                ", map3='" + map3 + '\'' +
                ", msgType='" + msgType + '\'' +
                ", readYn='" + readYn + '\'' +
                ", delYn='" + delYn + '\'' +
                ", expireDate='" + expireDate + '\'' +
                ", regDate='" + regDate + '\'' +
                ", msgGrpCd='" + msgGrpCd + '\'' +
                '}';
    }
}
