// Stands in for the platform: kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
