// Stands in for the platform: the host's form view, which records and prints each call.
package kd.bos.host;

import kd.bos.form.IFormView;

final class HostFormView {
    private HostFormView() {
    }

    static IFormView create() {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
