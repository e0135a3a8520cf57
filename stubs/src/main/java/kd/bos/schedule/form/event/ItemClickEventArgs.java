// Stands in for the platform: a click on a menu item of a task in the task bar.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {
}
