/*
 * Encodes FIDO UAF authenticator commands and responses as nested little-endian TLV byte arrays,
 * along with the KRD and signed-data structures the authenticator signs. Each TLV method opens one
 * outer constructed element, adds child TLVs and nested groups in a fixed order, closes every
 * group it opened, then returns builder.build(). All of these methods write through the single
 * shared builder field, so each begin must be matched by an end before build, and calls from
 * several threads at once would write into the same builder. buildKrd and buildSignedData produce
 * whole tagged structures, which buildRegisterResponse and buildSignResponse take as signedData,
 * drop a 4-byte header from, and re-wrap. encodeAlgorithmInfo alone writes raw concatenated fields
 * instead of TLVs.
 */
package uaf.asm2;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.PubKeyRepresentationFormat;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;

import app.codec.ByteUtil;
import app.codec.TlvBuilder;
import app.tcf.ConsentInfo;
import app.tcf.PngCharacteristics;
import uaf.command.AuthKeyRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;

public class AsmMessageBuilder {

   /**
    * Shared by every TLV method below and created for little-endian byte order; the class keeps no
    * other state, so each result depends on the arguments and on earlier calls having closed their
    * groups.
    */
   private TlvBuilder builder = new TlvBuilder(ByteOrder.LITTLE_ENDIAN);

   /**
    * The get-info command has no children, so it is an empty constructed element holding only its
    * tag.
    */
   public byte[] buildGetInfoCommand() {
      this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_GETINFO_CMD.getValue());
      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * Delegates to buildStatusResponse, so a deregister response carries only the status-code TLV.
    */
   public byte[] buildDeregisterResponse(int status) {
      return this.buildStatusResponse(CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, status);
   }

   /**
    * Builds one authenticator-info group per ConsentInfo after the status and API-version TLVs; an
    * empty list gives a response with those two fields only. consentInfoList and each entry's
    * getCodes() are iterated without null checks, so both must be non-null.
    */
   public byte[] buildGetInfoResponse(int status, List<ConsentInfo> consentInfoList) throws IOException {
      // getBytes("UTF-8") declares the checked UnsupportedEncodingException; the catch rethrows
      // it, and anything else, unchanged through sneakyThrow.
      try {
         this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.getValue());
         this.builder.addTlv(AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtil.shortToBytes(status));
         // The API version is fixed at 1 and encoded with shortToByte, while the status uses
         // shortToBytes.
         this.builder.addTlv(AuthCmdTag.TAG_API_VERSION.getValue(), ByteUtil.shortToByte((short)1));
         Iterator infoIterator = consentInfoList.iterator();

         while(infoIterator.hasNext()) {
            ConsentInfo consentInfo = (ConsentInfo)infoIterator.next();
            this.builder.beginConstructedChecked(AuthCmdTag.TAG_AUTHENTICATOR_INFO.getValue());
            // The index field is filled from the entry's getVersion().
            this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtil.shortToByte(consentInfo.getVersion()));
            this.builder.addTlv(UAFProtocolTag.TAG_AAID.getValue(), consentInfo.getLabel().getBytes("UTF-8"));
            this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_METADATA.getValue(), consentInfo.getHeader().toBytes());
            List characteristicses;
            // Display content type and PNG characteristics are written only when the header's
            // getEnd() is above zero; with 0 or less the group goes straight on to the assertion
            // scheme.
            if(consentInfo.getHeader().getEnd() > 0) {
               this.builder.addTlv(AuthCmdTag.TAG_TC_DISPLAY_CONTENT_TYPE.getValue(), consentInfo.getDescription().getBytes("UTF-8"));
               characteristicses = consentInfo.getCharacteristics();
               // A null characteristics list is skipped; each entry of a non-null list becomes its
               // own repeated TLV under the same tag.
               if(characteristicses != null) {
                  Iterator characteristicsIterator = characteristicses.iterator();

                  while(characteristicsIterator.hasNext()) {
                     PngCharacteristics pngCharacteristics = (PngCharacteristics)characteristicsIterator.next();
                     this.builder.addTlv(AuthCmdTag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS.getValue(), pngCharacteristics.toBytes());
                  }
               }
            }

            this.builder.addTlv(AuthCmdTag.TAG_ASSERTION_SCHEME.getValue(), consentInfo.getContentType().getBytes("UTF-8"));
            // The same local is reused for the code list; each Integer code is written as a
            // separate attestation-type TLV, in list order.
            characteristicses = consentInfo.getCodes();
            Iterator itr = characteristicses.iterator();

            while(itr.hasNext()) {
               int code = ((Integer)itr.next()).intValue();
               this.builder.addTlv(AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteUtil.shortToBytes(code));
            }

            // Names are optional; when present, each string adds one supported-extension-id TLV.
            if(consentInfo.getNames() != null) {
               Iterator nameIterator = consentInfo.getNames().iterator();

               while(nameIterator.hasNext()) {
                  String name = (String)nameIterator.next();
                  this.builder.addTlv(AuthCmdTag.TAG_SUPPORTED_EXTENSION_ID.getValue(), name.getBytes("UTF-8"));
               }
            }

            // Closes this entry's group before the next one opens, so the groups are siblings
            // rather than nested.
            this.builder.endConstructed();
         }

         this.builder.endConstructed();
         return this.builder.build();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * With a non-empty record list the response holds username and key-handle pairs and ignores
    * signedData and signature; a null or empty list instead wraps signedData and signature in an
    * assertion.
    */
   public byte[] buildSignResponse(int status, List<AuthKeyRecord> authKeyRecordList, byte[] signedData, byte[] signature) {
      this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.getValue());
      this.builder.addTlv(AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtil.shortToBytes(status));
      if(authKeyRecordList != null && authKeyRecordList.size() > 0) {
         this.builder.beginConstructedChecked(AuthCmdTag.TAG_USERNAME_AND_KEYHANDLE.getValue());
         Iterator recordIterator = authKeyRecordList.iterator();

         while(recordIterator.hasNext()) {
            AuthKeyRecord authKeyRecord = (AuthKeyRecord)recordIterator.next();
            // Username and key handle alternate inside one group, so a reader pairs them by
            // position.
            this.builder.addTlv(AuthCmdTag.TAG_USERNAME.getValue(), authKeyRecord.getUsername());
            this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), authKeyRecord.getKeyHandle());
         }

         this.builder.endConstructed();
      } else {
         // skip the leading 4-byte tag and length of the encoded signed data
         int signedDataSize = signedData.length - 4;
         // signedData must be at least 4 bytes or the size is negative and the array allocation
         // throws; for example, 70 input bytes give a 66-byte body copied from offset 4.
         byte[] signedDataBytes = new byte[signedDataSize];
         System.arraycopy(signedData, 4, signedDataBytes, 0, signedDataSize);
         // The assertion nests two levels, and both are closed before the outer response is closed
         // below.
         this.builder.beginConstructedChecked(AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue());
         this.builder.beginConstructedChecked(UAFProtocolTag.TAG_UAFV1_AUTH_ASSERTION.getValue());
         this.builder.addTlv(UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue(), signedDataBytes);
         this.builder.addTlv(UAFProtocolTag.TAG_SIGNATURE.getValue(), signature);
         this.builder.endConstructed();
         this.builder.endConstructed();
      }

      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * Writes raw fields with no tags or lengths: status, index, algorithm and, unless the format is
    * NONE, the public-key format. With any format other than NONE the output has four fields; with
    * NONE it has three.
    */
   public byte[] encodeAlgorithmInfo(int status, short index, AuthenticationAlgorithm authenticationAlgorithm, PubKeyRepresentationFormat pubKeyFormat) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      try {
         baos.write(ByteUtil.shortToBytes(status));
         baos.write(ByteUtil.shortToByte(index));
         baos.write(ByteUtil.shortToBytes(authenticationAlgorithm.getValue()));
         if(pubKeyFormat != PubKeyRepresentationFormat.NONE) {
            baos.write(ByteUtil.shortToBytes(pubKeyFormat.getValue()));
         }

         return baos.toByteArray();
      } catch (IOException e) {
         // write(byte[]) is inherited from OutputStream, which declares IOException, so the
         // compiler requires this catch; it rethrows the exception unchanged.
         throw sneakyThrow(e);
      }
   }

   /**
    * Re-wraps the body of a full KRD structure, such as buildKrd returns, in a registration
    * assertion with attestation, then optionally appends the new key handle. Whether any
    * certificates are supplied chooses the attestation kind.
    */
   public byte[] buildRegisterResponse(int status, byte[] signedData, byte[] signatureData, List<byte[]> attestationCerts, byte[] attestationSigData, byte[] registeredKeyHandle) {
      // skip the leading 4-byte tag and length of the encoded KRD
      int krdSize = signedData.length - 4;
      // signedData shorter than 4 bytes gives a negative size and the allocation throws; 100 input
      // bytes give a 96-byte KRD body.
      byte[] krdBytes = new byte[krdSize];
      System.arraycopy(signedData, 4, krdBytes, 0, krdSize);
      this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE.getValue());
      this.builder.addTlv(AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtil.shortToBytes(status));
      this.builder.beginConstructedChecked(AuthCmdTag.TAG_AUTHENTICATOR_ASSERTION.getValue());
      this.builder.beginConstructedChecked(UAFProtocolTag.TAG_UAFV1_REG_ASSERTION.getValue());
      this.builder.addTlv(UAFProtocolTag.TAG_UAFV1_KRD.getValue(), krdBytes);
      // One or more certificates select basic-full attestation, signed with attestationSigData,
      // with one certificate TLV per entry in list order; a null or empty list falls back to
      // surrogate attestation signed with signatureData.
      if(attestationCerts != null && attestationCerts.size() > 0) {
         this.builder.beginConstructedChecked(UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL.getValue());
         this.builder.addTlv(UAFProtocolTag.TAG_SIGNATURE.getValue(), attestationSigData);
         Iterator certIterator = attestationCerts.iterator();

         while(certIterator.hasNext()) {
            byte[] attestationCert = (byte[])certIterator.next();
            this.builder.addTlv(UAFProtocolTag.TAG_ATTESTATION_CERT.getValue(), attestationCert);
         }

         this.builder.endConstructed();
      } else {
         this.builder.beginConstructedChecked(UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
         this.builder.addTlv(UAFProtocolTag.TAG_SIGNATURE.getValue(), signatureData);
         this.builder.endConstructed();
      }

      // These two ends close the registration assertion and the authenticator assertion, so the
      // key handle below sits directly in the response group.
      this.builder.endConstructed();
      this.builder.endConstructed();
      // The key handle is written only when non-null and non-empty.
      if(registeredKeyHandle != null && registeredKeyHandle.length > 0) {
         this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), registeredKeyHandle);
      }

      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * Shared helper for status-only responses; unlike the other methods, it opens the element with
    * beginConstructed rather than beginConstructedChecked.
    */
   public byte[] buildStatusResponse(CommandTag command, int status) {
      this.builder.beginConstructed(command.getValue());
      this.builder.addTlv(AuthCmdTag.TAG_STATUS_CODE.getValue(), ByteUtil.shortToBytes(status));
      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * The open-settings command carries only the authenticator index.
    */
   public byte[] buildOpenSettingsCommand(short authenticatorIndex) {
      this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD.getValue());
      this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtil.shortToByte(authenticatorIndex));
      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * Field order is fixed: index, app ID from facetId, final challenge, username, attestation
    * type, key-handle access token and user-verify token. username must be non-null because
    * getBytes is called on it directly; a null facetId or userVerifyToken just omits that TLV.
    */
   public byte[] buildRegisterCommand(short authIndex, String facetId, String username, int attsetationType, byte[] khAccessToken, byte[] userVerifyToken, byte[] finalChallenge) {
      try {
         this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_REGISTER_CMD.getValue());
         this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtil.shortToByte(authIndex));
         if(facetId != null) {
            this.builder.addTlv(AuthCmdTag.TAG_APPID.getValue(), facetId.getBytes("UTF-8"));
         }

         this.builder.addTlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);
         this.builder.addTlv(AuthCmdTag.TAG_USERNAME.getValue(), username.getBytes("UTF-8"));
         this.builder.addTlv(AuthCmdTag.TAG_ATTESTATION_TYPE.getValue(), ByteUtil.shortToBytes(attsetationType));
         this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), khAccessToken);
         if(userVerifyToken != null) {
            this.builder.addTlv(AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), userVerifyToken);
         }

         this.builder.endConstructed();
         return this.builder.build();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Starts with the same leading fields as the register command, then adds the key ID as UTF-8
    * text and the access token; keyId must be non-null, but facetId may be null.
    */
   public byte[] buildDeregisterCommand(short authIndex, String facetId, String keyId, byte[] khAccessToken) {
      try {
         this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_DEREGISTER_CMD.getValue());
         this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtil.shortToByte(authIndex));
         if(facetId != null) {
            this.builder.addTlv(AuthCmdTag.TAG_APPID.getValue(), facetId.getBytes("UTF-8"));
         }

         this.builder.addTlv(UAFProtocolTag.TAG_KEYID.getValue(), keyId.getBytes("UTF-8"));
         this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), khAccessToken);
         this.builder.endConstructed();
         return this.builder.build();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * transactionContent is written only when non-null and non-empty, while userVerifyToken is
    * skipped only when null, so an empty token array still reaches addTlv.
    */
   public byte[] buildSignCommand(short authIndex, String facetId, byte[] khAccessToken, byte[] userVerifyToken, byte[] finalChallenge, byte[] transactionContent, List<byte[]> authenticatorHandleList) {
      try {
         this.builder.beginConstructedChecked(CommandTag.TAG_UAFV1_SIGN_CMD.getValue());
         this.builder.addTlv(AuthCmdTag.TAG_AUTHENTICATOR_INDEX.getValue(), ByteUtil.shortToByte(authIndex));
         if(facetId != null) {
            this.builder.addTlv(AuthCmdTag.TAG_APPID.getValue(), facetId.getBytes("UTF-8"));
         }

         this.builder.addTlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);
         if(transactionContent != null && transactionContent.length > 0) {
            this.builder.addTlv(AuthCmdTag.TAG_TRANSACTION_CONTENT.getValue(), transactionContent);
         }

         this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE_ACCESS_TOKEN.getValue(), khAccessToken);
         if(userVerifyToken != null) {
            this.builder.addTlv(AuthCmdTag.TAG_USERVERIFY_TOKEN.getValue(), userVerifyToken);
         }

         // authenticatorHandleList must be non-null; an empty list adds no key handles, and each
         // entry becomes one key-handle TLV in list order.
         Iterator handleIterator = authenticatorHandleList.iterator();
         while(handleIterator.hasNext()) {
            byte[] keyHandle = (byte[])handleIterator.next();
            this.builder.addTlv(AuthCmdTag.TAG_KEYHANDLE.getValue(), keyHandle);
         }

         this.builder.endConstructed();
         return this.builder.build();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Builds the complete key registration data structure, including its outer tag;
    * buildRegisterResponse expects this form and strips the 4-byte header before embedding it.
    */
   public byte[] buildKrd(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyId, byte[] cntBytes, byte[] pubKeyBytes) {
      this.builder.beginConstructedChecked(UAFProtocolTag.TAG_UAFV1_KRD.getValue());
      this.builder.addTlv(UAFProtocolTag.TAG_AAID.getValue(), aaid);
      this.builder.addTlv(UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo);
      this.builder.addTlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);
      this.builder.addTlv(UAFProtocolTag.TAG_KEYID.getValue(), keyId);
      this.builder.addTlv(UAFProtocolTag.TAG_COUNTERS.getValue(), cntBytes);
      this.builder.addTlv(UAFProtocolTag.TAG_PUB_KEY.getValue(), pubKeyBytes);
      this.builder.endConstructed();
      return this.builder.build();
   }

   /**
    * Builds the complete signed-data structure, including its outer tag, in the form
    * buildSignResponse strips and embeds; the child order is fixed, and reordering it changes the
    * encoded bytes.
    */
   public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authNonce, byte[] finalChallenge, byte[] txContentHash, byte[] keyId, byte[] cntBytes) {
      this.builder.beginConstructedChecked(UAFProtocolTag.TAG_UAFV1_SIGNED_DATA.getValue());
      this.builder.addTlv(UAFProtocolTag.TAG_AAID.getValue(), aaid);
      this.builder.addTlv(UAFProtocolTag.TAG_ASSERTION_INFO.getValue(), assertionInfo);
      this.builder.addTlv(UAFProtocolTag.TAG_AUTHENTICATOR_NONCE.getValue(), authNonce);
      this.builder.addTlv(UAFProtocolTag.TAG_FINAL_CHALLENGE.getValue(), finalChallenge);
      // Without a hash, addTag writes the transaction-content-hash tag alone instead of a
      // tag-and-value TLV, so the field keeps its position between the final challenge and the key
      // ID.
      if(txContentHash != null && txContentHash.length > 0) {
         this.builder.addTlv(UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue(), txContentHash);
      } else {
         this.builder.addTag(UAFProtocolTag.TAG_TRANSACTION_CONTENT_HASH.getValue());
      }

      this.builder.addTlv(UAFProtocolTag.TAG_KEYID.getValue(), keyId);
      this.builder.addTlv(UAFProtocolTag.TAG_COUNTERS.getValue(), cntBytes);
      this.builder.endConstructed();
      return this.builder.build();
   }

   // rethrows any throwable unchanged without declaring checked exceptions
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is unchecked and erased, so it never fails at runtime. Callers infer T as
      // RuntimeException, so no throws clause is needed, and the RuntimeException return type lets
      // them write throw sneakyThrow(...) so the compiler treats that path as ending there.
      throw (T) thrown;
   }

}
