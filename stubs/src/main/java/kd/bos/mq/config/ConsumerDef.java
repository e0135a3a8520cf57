// Stands in for the platform: a queue's consumer class and how many run at once.
package kd.bos.mq.config;

public class ConsumerDef {

    private String className;
    private int concurrency;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }
}
