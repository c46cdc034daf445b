/*
 * Keys for process information, each holding its lowercase text form. toString returns that text
 * and fromString maps it back, e.g. "process_id" gives PROCESS_ID.
 */
package com.torlelin.device.dump;

public enum ProcessInfoKey
{
    BUNDLE_ID("bundle_id"),
    PROCESS_NAME("process_name"),
    PROCESS_ID("process_id"),
    UN_KNOWN("un_known")
    ;

    private final String name;

    private ProcessInfoKey(String s)
    {
        name = s;
    }


    @Override
    public String toString()
    {
        return name;
    }


    public static ProcessInfoKey fromString(String str){

        switch (str){
            case "bundle_id":
                return BUNDLE_ID;
            case "process_name":
                return PROCESS_NAME;
            case "process_id":
                return PROCESS_ID;
            // Any other text, matched case-sensitively, gives UN_KNOWN; a null argument throws
            // from the string switch.
            default:
                return UN_KNOWN;
        }

    }
}
