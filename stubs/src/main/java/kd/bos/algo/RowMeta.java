// Stands in for the platform: the columns of a DataSet's rows.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Names are matched case-insensitively, by name then by alias. */
    public Field getField(String name, boolean failOnMissing) {
        int index = findIndex(name);
        if (index < 0) {
            if (failOnMissing) {
                throw new IllegalArgumentException("no field " + name + " in " + this);
            }
            return null;
        }
        return fields[index];
    }

    public int getFieldIndex(String name) {
        int index = findIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + this);
        }
        return index;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    private int findIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            String alias = fields[i].getAlias();
            if (alias != null && alias.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}
