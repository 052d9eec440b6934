package request;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;

/** Any UAF request, read only for its header (to pick the version and operation). */
public class OperationEnvelope {
    private OperationHeader header;

    public OperationHeader getHeader() {
        return header;
    }
}
