/*
 * Supplies the per-session sizes and the mode used when building responses.
 */
package unnamed;

public interface SessionContext {
    /** 获取历史序列的长度 */
    int getSeriesLength();

    /** 获取列表环形缓冲的容量 */
    int getBufferCapacity();

    /** 获取当前运行模式 */
    int getMode();

}
