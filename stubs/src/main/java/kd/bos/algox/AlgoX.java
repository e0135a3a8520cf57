// Stands in for the platform: the entry point that opens AlgoX sessions.
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new XSession(name);
    }
}
