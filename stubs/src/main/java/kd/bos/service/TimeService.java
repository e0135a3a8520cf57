// Stands in for the platform: the time service handed to filter builders.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    /** The current time, for filter values such as "@today". */
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
