package unnamed;

public interface SessionContext {
    /** 获取当前用户 ID */
    int getUserId();

    /** 获取会话 ID */
    int getSessionId();

    /** 获取当前运行模式 */
    int getMode();

}
