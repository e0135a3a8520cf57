/*
 * Subclasses the platform base-data field editor without overriding or adding any member.
 */
package kd.mmc.mds.common.edit;

import kd.bos.form.field.BasedataEdit;

public class PriorityEdit extends BasedataEdit {}
