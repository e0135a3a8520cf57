/*
 * Subclasses the platform material field editor without overriding or adding any member.
 */
package kd.mmc.mds.common.edit;

import kd.bos.form.field.MaterielEdit;

public class MrpMaterialEdit extends MaterielEdit {}
