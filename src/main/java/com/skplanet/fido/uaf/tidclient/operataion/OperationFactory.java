/*
 * Creates the operation objects, whose constructors are package-private, so code outside this
 * package builds them through these methods. Most methods return the Operation interface.
 * createFidoType returns the concrete type so that its setters can be chained.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;

/* This is a Factory Class to prepare Operations */
public final class OperationFactory {
    public static Operation createDiscovery(Activity activity, OperationCallback operationCallback, boolean addComboLib) {
        return new DiscoveryOperation(activity, operationCallback, addComboLib);
    }

    /**
     * This operation is created without a callback parameter.
     */
    public static Operation createResponseCode(Activity activity, String discoveryData, int statusCode, boolean addComboLib) {
        return new ResponseCodeOperation(activity, discoveryData, statusCode, addComboLib);
    }

    public static Operation createTransaction(Activity activity, String acceptJson, OperationCallback operationCallback, boolean addComboLib) {
        return new TransactionOperation(activity, acceptJson, operationCallback, addComboLib);
    }

    /**
     * intentTarget becomes the message extra and intentUrl becomes the channelBindings extra.
     */
    public static FidoTypeOperation createFidoType(Activity activity, String intentTarget, String intentUrl, OperationCallback operationCallback, boolean addComboLib) {
        return new FidoTypeOperation(activity, intentTarget, intentUrl, operationCallback, addComboLib);
    }
}
