// Stands in for the platform: the time service handed to filter builders.
package kd.bos.service;

public class TimeService {
}
