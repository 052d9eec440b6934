package tid.sktelecom.ssolib.model;

/** Base of parsed server replies; postProcess runs right after parsing. */
public class SSOBaseResult {
    /** Hook run right after parsing; nothing to do by default. */
    public void postProcess() {
    }
}
