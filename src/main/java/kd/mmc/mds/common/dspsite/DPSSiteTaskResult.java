package kd.mmc.mds.common.dspsite;

/**
 * Result of one DPS site calculation slice: code 0 is success, any other code carries a message.
 */
public class DPSSiteTaskResult {
    public static final DPSSiteTaskResult ok = new DPSSiteTaskResult(0, "");

    private final int code;
    private final String msg;

    public DPSSiteTaskResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isOK() {
        return code == 0;
    }

    public String getMsg() {
        return msg;
    }
}
