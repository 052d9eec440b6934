/*
 * Decodes UAF authenticator command and response messages from TLV bytes into message objects. The
 * public parseCommand and parseResponse turn the bytes into one flat list of entries, read the
 * first entry to choose a message type, and hand the same ListIterator to a private parser for
 * that type. Each parser consumes the entries after the container tag, sets fields on its result,
 * and ORs one bit per tag seen into a local tagField mask. A mask check then throws SsoException
 * when required tags are missing. Nested parsers advance the shared iterator, so the order in
 * which they are called decides which entries each one sees.
 */
package uaf.asm2;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthCmdTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.AuthenticationAlgorithm;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.PubKeyRepresentationFormat;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.UAFProtocolTag;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

import app.codec.ByteUtil;
import app.codec.TlvParser;
import app.codec.TlvParser.TlvEntry;
import app.codec.TlvParser.TlvHeader;
import app.error.SsoException;
import app.tcf.ConsentInfo;
import app.tcf.ImageHeader;
import app.tcf.PngCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import lombok.SneakyThrows;

import uaf.message.DeregisterCommand;
import uaf.message.GetInfoCommand;
import uaf.message.OpenSettingsCommand;
import uaf.message.RegisterCommand;
import uaf.message.SignCommand;
import uaf.message.UafCommand;
import uaf.response.AuthAssertion;
import uaf.command.AuthAssertion2;
import uaf.command.AuthCmdResponse;
import uaf.command.AuthKeyRecord;
import uaf.command.DeregisterResponse2;
import uaf.command.DeregistrationListener;
import uaf.command.GetInfoResponse2;
import uaf.response.RegAssertion;
import uaf.command.RegisterParams;

public class TlvMessageParser
{
	private static final ByteOrder	byteOrder	= ByteOrder.LITTLE_ENDIAN; // byte order
																		// in UAFProtocolTag value
	private TlvParser			tlvDecoder	= new TlvParser( byteOrder );

	/**
	 * Parses an authentication assertion held in a TAG_AUTHENTICATOR_ASSERTION value. Lombok's
	 * SneakyThrows lets checked exceptions escape without a throws clause, as it does on the other
	 * parsers here.
	 */
	@SneakyThrows
	private AuthAssertion parseAuthAssertion( byte[] data ) {
		// The entry list is walked as a flat sequence, and the entries after a container tag are
		// treated as its contents.
		List<TlvEntry> list = tlvDecoder.parse( 4096, data );
		ListIterator<TlvEntry> iterator = list.listIterator();
		boolean isSignedData = false;
		AuthAssertion auth = new AuthAssertion();

		while ( iterator.hasNext() ) {
			TlvHeader tlv = iterator.next();
			UAFProtocolTag tag = UAFProtocolTag.toEnumType( tlv.getTag() );
			switch ( tag ) {
			// parseSignedData reads every remaining entry, so any tag after the signed-data block
			// is consumed there and never reaches this switch.
			case TAG_UAFV1_SIGNED_DATA:
				isSignedData = true;
				parseSignedData( iterator, auth );
				// The copy starts 4 bytes before the value offset and is 4 bytes longer than the
				// value. For example, with value offset 4 and length 100, bytes 0 to 103 are
				// copied, 104 bytes in all.
				int offset = tlv.getValueOffset() - 4;
				int length = 4 + tlv.getLength();
				byte[] dst = new byte[length];
				System.arraycopy( data, offset, dst, 0, length );
				auth.setSignedData( dst );
				break;
			default:
			}
		}

		// An assertion with no signed-data tag is rejected, even when other tags were present.
		if ( !isSignedData ) {
			throw new SsoException( "[AssertionTLVParser] missing auth assertion tag, signed data section", 0 );
		}
		return auth;
	}

	/**
	 * Builds one ConsentInfo from every remaining entry of the iterator, so it ends the caller's
	 * loop once it returns. Repeated tags in cases 7, 11 and 18 are collected into lists, and the
	 * other cases overwrite their field.
	 */
	@SneakyThrows
	private ConsentInfo parseAuthenticatorInfo( ListIterator<TlvEntry> iterator ) {
		ConsentInfo info = new ConsentInfo();
		List<PngCharacteristics> pngCharacteristicsList = new ArrayList<PngCharacteristics>();
		List<String> stringList = new ArrayList<String>();
		List<Integer> tcDisplayPNGCharacteristics = new ArrayList<Integer>();
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			AuthCmdTag tagType = AuthCmdTag.toEnumType( entry.getTag() );
			// dispatch on the ordinal of the authenticator info tag
			switch ( tagType.ordinal() ) {
			// The case labels are AuthCmdTag ordinals, not tag values, so reordering that enum's
			// constants changes which field each tag fills.
			case 7:
				tcDisplayPNGCharacteristics.add( ByteUtil.bytesToInt( entry.getValue() ) );
				break;
			case 9:
				info.setHeader( new ImageHeader( entry.getValue() ) );
				break;
			case 12:
				info.setDescription( new String( entry.getValue(), "UTF-8" ) );
				break;
			case 11:
				pngCharacteristicsList.add( newByteBlock( entry.getValue() ) );
				break;
			case 10:
				info.setContentType( new String( entry.getValue(), "UTF-8" ) );
				break;
			case 13:
				info.setVersion( (short) ByteUtil.bytesToInt( entry.getValue() ) );
				break;
			case 18:
				stringList.add( new String( entry.getValue(), "UTF-8" ) );
				break;
			default:
				// A tag not matched by ordinal is accepted only when it equals TAG_AAID, which
				// sets the label. Any other tag aborts the whole parse.
				if ( entry.getTag() == UAFProtocolTag.TAG_AAID.getValue() ) {
					info.setLabel( new String( entry.getValue(), "UTF-8" ) );
				}
				else {
					throw new SsoException( "[Undefined] tag, (" + entry.getTag() + ")invalid tag composition in TAG_AUTHENTICATOR_INFO",
											0 );
				}
				break;
			}
		}
		// The list setters are called only when at least one entry was collected, so an info with
		// none of these tags leaves those fields as ConsentInfo's defaults.
		if ( pngCharacteristicsList.size() > 0 ) {
			info.setCharacteristics( pngCharacteristicsList );
		}
		if ( tcDisplayPNGCharacteristics.size() > 0 ) {
			info.setCodes( tcDisplayPNGCharacteristics );
		}
		if ( stringList.size() > 0 ) {
			info.setNames( stringList );
		}
		return info;
	}

	/**
	 * Reads the signed-data fields to the end of the iterator, ignoring tags it does not know.
	 * Repeated tags overwrite earlier values.
	 */
	@SneakyThrows
	private void parseSignedData( ListIterator<TlvEntry> iterator, AuthAssertion auth ) {
		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			UAFProtocolTag tag = UAFProtocolTag.toEnumType( entry.getTag() );
			switch ( tag ) {
			case TAG_AAID:
				// new String without a charset decodes with the platform default, while other
				// strings in this class use UTF-8.
				auth.setAaid( new String( entry.getValue() ) );
				tagField |= 0x01;
				break;
			case TAG_KEYID:
				auth.setKeyId( entry.getValue() );
				tagField |= 0x08;
				break;
			case TAG_FINAL_CHALLENGE:
				auth.setFinalChallenge( entry.getValue() );
				tagField |= 0x04;
				break;
			case TAG_SIGNATURE:
				auth.setSignature( entry.getValue() );
				tagField |= 0x100;
				break;
			// The value is read as a 2-byte scheme, a 1-byte mode and a 2-byte algorithm, 5 bytes
			// in all. A shorter value makes ByteBuffer throw BufferUnderflowException.
			case TAG_ASSERTION_INFO:
				ByteBuffer buf = ByteBuffer.wrap( entry.getValue() );
				buf.order( byteOrder );
				auth.setAssertionScheme( ByteUtil.unsignedShort( buf.getShort() ) );
				auth.setAuthenticationMode( ByteUtil.unsignedByteAsShort( buf.get() ) );
				auth.setSignatureAlgorithm( AuthenticationAlgorithm.toEnumType( ByteUtil.unsignedShort( buf.getShort() ) ) );
				tagField |= 0x02;
				break;
			case TAG_TRANSACTION_CONTENT_HASH:
				auth.setTransactionContentHash( entry.getValue() );
				tagField |= 0x80;
				break;
			case TAG_AUTHENTICATOR_NONCE:
				auth.setAuthenticatorNonce( entry.getValue() );
				tagField |= 0x40;
				break;
			// Only the first 4 bytes are read, as one unsigned little-endian int widened to long
			// so it cannot turn negative.
			case TAG_COUNTERS:
				ByteBuffer cbuf = ByteBuffer.wrap( entry.getValue() );
				cbuf.order( byteOrder );
				auth.setCounters( ByteUtil.unsignedIntToLong( cbuf.getInt() ) );
				tagField |= 0x10;
				break;
			default:
			}
		}

		// 0x01DF is the OR of all eight bits set above (0x01, 0x02, 0x04, 0x08, 0x10, 0x40, 0x80
		// and 0x100), so every one of the eight tags must appear at least once.
		if ( 0x01DF != tagField ) {
			throw new SsoException( "[AssertionTLVParser] missing auth assertion tag, invalid tag composition in TAG_UAFV1_SIGNED_DATA",
									0 );
		}
	}

	/**
	 * Reads the attestation certificate and signature that follow a TAG_ATTESTATION_BASIC_FULL
	 * entry, stopping at the first other tag.
	 */
	@SneakyThrows
	private void parseAttestationBasicFull( ListIterator<TlvEntry> iterator, RegAssertion assertion ) {
		boolean lastTagIsProcessed = false;
		int tagField = 0x00;
		while ( iterator.hasNext() && !lastTagIsProcessed ) {
			TlvEntry entry = iterator.next();
			UAFProtocolTag tag = UAFProtocolTag.toEnumType( entry.getTag() );
			switch ( tag ) {
			case TAG_ATTESTATION_CERT:
				assertion.setAttestationCert( entry.getValue() );
				tagField |= 0x200;
				break;
			case TAG_SIGNATURE:
				assertion.setSignature( entry.getValue() );
				tagField |= 0x100;
				break;
			default:
				// Stepping the iterator back returns the first foreign entry to
				// parseRegAssertion's loop. Without it, a key-registration or second attestation
				// tag right after this block would be skipped.
				lastTagIsProcessed = true;
				iterator.previous();
			}
		}

		// Both bits 0x200 and 0x100 must be set, so a certificate without a signature, or a
		// signature without a certificate, is rejected.
		if ( 0x300 != tagField ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_ATTESTATION_BASIC_FULL",
									0 );
		}
	}

	/**
	 * Parses the body of a deregister command from every remaining entry.
	 */
	@SneakyThrows
	private DeregisterCommand parseDeregisterCommand( ListIterator<TlvEntry> iterator ) {
		DeregisterCommand dregCommand = new DeregisterCommand();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_KEYHANDLE_ACCESS_TOKEN:
				dregCommand.setKeyHandle( entry.getValue() );
				tagField |= 0x4000;
				break;
			case TAG_APPID:
				dregCommand.setUserId( new String( entry.getValue(), "UTF-8" ) );
				tagField |= 0x0800;
				break;
			case TAG_AUTHENTICATOR_INDEX:
				dregCommand.setPriority( ByteUtil.readSignedByte( entry.getValue() ) );
				tagField |= 0x0400;
				break;
			// Only TAG_KEYID is taken from the UAFProtocolTag set here. Any other unknown tag is
			// ignored, not rejected.
			default:
				if ( UAFProtocolTag.toEnumType( tag ) == UAFProtocolTag.TAG_KEYID ) {
					dregCommand.setFacetId( new String( entry.getValue(), "UTF-8" ) );
					tagField |= 0x08;
				}
			}
		}

		// The mask 0x4408 requires the key-handle access token (0x4000), the authenticator index
		// (0x0400) and the key ID (0x08). TAG_APPID (0x0800) is optional.
		if ( 0x4408 != ( tagField & 0x4408 ) ) {
			throw new SsoException( "[Command] missing tag, invalid tag composition in TAG_UAFV1_DEREGISTER_CMD", 0 );
		}
		return dregCommand;
	}

	/**
	 * Reads the single entry that follows a TAG_ATTESTATION_BASIC_SURROGATE entry. It must be a
	 * signature.
	 */
	@SneakyThrows
	private void parseAttestationBasicSurrogate( ListIterator<TlvEntry> iterator, RegAssertion assertion ) {
		TlvEntry sigTLV;
		UAFProtocolTag targetTag = UAFProtocolTag.TAG_SIGNATURE;

		if ( !iterator.hasNext() ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, " + targetTag.name(), 0 );
		}

		sigTLV = iterator.next();

		// Unlike the full-attestation path, no other tag may come next, and only one entry is
		// consumed.
		if ( sigTLV.getTag() != targetTag.getValue() ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_ATTESTATION_BASIC_SURROGATE",
									0 );
		}
		assertion.setSignature( sigTLV.getValue() );
	}

	/**
	 * Parses a deregister response whose body may hold only a status code.
	 */
	@SneakyThrows
	private DeregisterResponse2 parseDeregisterResponse( ListIterator<TlvEntry> iterator ) {
		int statusCode = AuthenticatorStatus.OK.getCode();
		DeregisterResponse2 dregResponse = new DeregisterResponse2();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_STATUS_CODE:
				statusCode = ByteUtil.bytesToInt( entry.getValue() );
				dregResponse.setStatusCode( statusCode );
				tagField |= 0x800000;
				break;
			// Any tag other than the status code fails the parse.
			default:
				throw new SsoException( "[Undefined] tag, (" + tag
												+ ")invalid tag composition in TAG_UAFV1_DEREGISTER_CMD_RESPONSE", 0 );
			}
		}

		// statusCode starts at OK, so an empty body fails this check. When a status code was read,
		// its bit is set and the check passes whatever the code is.
		if ( ( ( 0x800000 != ( tagField & 0x800000 ) ) )
				&& ( ( AuthenticatorStatus.OK.getCode() == statusCode ) ) ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_DEREGISTER_CMD_RESPONSE",
									0 );
		}
		return dregResponse;
	}

	/**
	 * Reads the key-registration block that follows a TAG_UAFV1_KRD entry into the given
	 * RegAssertion.
	 */
	@SneakyThrows
	private void parseKeyRegistrationData( ListIterator<TlvEntry> iterator, RegAssertion assertion ) {
		int tagField = 0x00;
		short uafTagtables = 0x06; // the max number of tags
		short uafTagCount = 0; // the current number of tags
		// At most six entries are read. The post-increment is reached only when hasNext is true,
		// and the loop stops after the sixth, leaving any later entries for parseRegAssertion.
		while ( iterator.hasNext() && uafTagCount++ < uafTagtables ) {
			TlvEntry entry = iterator.next();
			UAFProtocolTag tag = UAFProtocolTag.toEnumType( entry.getTag() );
			switch ( tag ) {
			case TAG_AAID:
				assertion.setAaid( new String( entry.getValue() ) );
				tagField |= 0x01;
				break;
			case TAG_KEYID:
				assertion.setKeyId( entry.getValue() );
				tagField |= 0x08;
				break;
			case TAG_FINAL_CHALLENGE:
				assertion.setFinalChallenge( entry.getValue() );
				tagField |= 0x04;
				break;
			case TAG_PUB_KEY:
				assertion.setPublicKey( entry.getValue() );
				tagField |= 0x20;
				break;
			// The value holds two unsigned little-endian 32-bit counters, 8 bytes, read in order
			// into counter1 and counter2.
			case TAG_COUNTERS:
				ByteBuffer cbuf = ByteBuffer.wrap( entry.getValue() );
				cbuf.order( byteOrder );
				assertion.setCounter1( ByteUtil.unsignedIntToLong( cbuf.getInt() ) );
				assertion.setCounter2( ByteUtil.unsignedIntToLong( cbuf.getInt() ) );
				tagField |= 0x10;
				break;
			// This value is 7 bytes: scheme (2), mode (1), algorithm (2) and public-key format
			// (2). That is 2 bytes more than the signed-data form.
			case TAG_ASSERTION_INFO:
				ByteBuffer cbuf2 = ByteBuffer.wrap( entry.getValue() );
				cbuf2.order( byteOrder );
				assertion.setAssertionScheme( ByteUtil.unsignedShort( cbuf2.getShort() ) );
				assertion.setAuthenticationMode( ByteUtil.unsignedByteAsShort( cbuf2.get() ) );
				assertion.setSignatureAlgorithm( AuthenticationAlgorithm.toEnumType( ByteUtil.unsignedShort( cbuf2.getShort() ) ) );
				assertion.setPubKeyFormat( PubKeyRepresentationFormat.toEnumType( ByteUtil.unsignedShort( cbuf2.getShort() ) ) );
				tagField |= 0x02;
				break;
			default:
			}
		}

		// 0x3F is the OR of all six bits (0x01 to 0x20). Six reads therefore need each tag exactly
		// once, and a repeated or unknown tag takes a slot and leaves one bit unset.
		if ( 0x3F != tagField ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, invalid tag composition in TAG_UAFV1_KRD", 0 );
		}
	}

	/**
	 * Parses a GetInfo response. Only authenticator info, API version and status code are
	 * accepted.
	 */
	@SneakyThrows
	private GetInfoResponse2 parseGetInfoResponse( ListIterator<TlvEntry> iterator ) {
		int statusCode = AuthenticatorStatus.OK.getCode();
		GetInfoResponse2 getInfoResponse = new GetInfoResponse2();
		List<ConsentInfo> authenticatorInfos = new ArrayList<ConsentInfo>();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry tlv = iterator.next();
			int tag = tlv.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			// parseAuthenticatorInfo consumes the rest of the iterator, so this case can run only
			// once, and any API version or status code after it is read as authenticator info. The
			// single bit set here, 0x1082401, covers several mask bits at once.
			case TAG_AUTHENTICATOR_INFO:
				authenticatorInfos.add( parseAuthenticatorInfo( iterator ) );
				tagField |= 0x1082401;
				break;
			case TAG_API_VERSION:
				getInfoResponse.setApiVersion( ByteUtil.readSignedByte( tlv.getValue() ) );
				tagField |= 0x40000;
				break;
			case TAG_STATUS_CODE:
				statusCode = ByteUtil.bytesToInt( tlv.getValue() );
				getInfoResponse.setStatusCode( statusCode );
				tagField |= 0x800000;
				break;
			default:
				throw new SsoException( "[Undefined] tag, (" + tag
												+ ")invalid tag composition in TAG_UAFV1_GETINFO_CMD_RESPONSE", 0 );
			}
		}

		// 0x18C2401 equals 0x1082401 | 0x40000 | 0x800000, so info, API version and status code
		// are all needed. The check applies only while statusCode is OK, so a response with a
		// non-OK status passes without them.
		if ( ( ( 0x18C2401 != ( tagField & 0x18C2401 ) ) )
				&& ( ( AuthenticatorStatus.OK.getCode() == statusCode ) ) ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_GETINFO_CMD_RESPONSE",
									0 );
		}
		if ( authenticatorInfos.size() > 0 ) {
			getInfoResponse.setAuthenticatorInfos( authenticatorInfos );
		}
		return getInfoResponse;
	}

	/**
	 * Parses a registration assertion from a TAG_AUTHENTICATOR_ASSERTION value. It needs one
	 * key-registration block and exactly one attestation block of either kind.
	 */
	@SneakyThrows
	private RegAssertion parseRegAssertion( byte[] data ) {
		List<TlvEntry> list = tlvDecoder.parse( 4096, data );
		ListIterator<TlvEntry> iterator = list.listIterator();
		boolean isKeyRegisData = false;
		boolean isAttestation = false;
		boolean duplicatedAttestation = false;

		RegAssertion registration = new RegAssertion();
		while ( iterator.hasNext() ) {
			TlvHeader tlv = iterator.next();
			UAFProtocolTag tag = UAFProtocolTag.toEnumType( tlv.getTag() );
			switch ( tag ) {
			// parseKeyRegistrationData runs first and moves the iterator past the block's fields.
			// The raw copy then takes the 4 bytes before the block's value plus the value itself,
			// as in parseAuthAssertion.
			case TAG_UAFV1_KRD:
				isKeyRegisData = true;
				parseKeyRegistrationData( iterator, registration );
				int offset = tlv.getValueOffset() - 4;
				int length = 4 + tlv.getLength();
				byte[] dst = new byte[length];
				System.arraycopy( data, offset, dst, 0, length );
				registration.setKeyData( dst );
				break;
			// A second attestation tag of either kind is only recorded here, and its fields are
			// not parsed, so the loop goes on to treat them as top-level entries.
			case TAG_ATTESTATION_BASIC_SURROGATE:
				if ( !isAttestation ) {
					isAttestation = true;
					registration.setAttestationType( UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE );
					parseAttestationBasicSurrogate( iterator, registration );
				}
				else {
					duplicatedAttestation = true;
				}
				break;
			case TAG_ATTESTATION_BASIC_FULL:
				if ( !isAttestation ) {
					isAttestation = true;
					registration.setAttestationType( UAFProtocolTag.TAG_ATTESTATION_BASIC_FULL );
					parseAttestationBasicFull( iterator, registration );
				}
				else {
					duplicatedAttestation = true;
				}
				break;
			default:
				break;
			}
		}

		// The checks run in this order, so a message missing the key data reports that first, even
		// if its attestation is also missing or duplicated.
		if ( !isKeyRegisData ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, key data section", 0 );
		}

		if ( !isAttestation ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, attestation section", 0 );
		}

		if ( duplicatedAttestation ) {
			throw new SsoException( "[AssertionTLVParser] missing reg assertion tag, duplicated attestation section", 0 );
		}

		return registration;
	}

	/**
	 * Parses an open-settings command. Only the authenticator index is required, and all other
	 * tags are ignored.
	 */
	@SneakyThrows
	private OpenSettingsCommand parseOpenSettingsCommand( ListIterator<TlvEntry> iterator ) {
		OpenSettingsCommand settingCommand = new OpenSettingsCommand();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			AuthCmdTag tag = AuthCmdTag.toEnumType( entry.getTag() );
			switch ( tag ) {
			case TAG_AUTHENTICATOR_INDEX:
				settingCommand.setPriority( ByteUtil.readSignedByte( entry.getValue() ) );
				tagField |= 0x0400;
				break;
			default:
			}
		}

		if ( 0x0400 != ( tagField & 0x0400 ) ) {
			throw new SsoException( "[Command] missing tag, invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD", 0 );
		}
		return settingCommand;
	}

	private PngCharacteristics newByteBlock( byte[] bytes ) {
		PngCharacteristics byteBlock = new PngCharacteristics( bytes );
		return byteBlock;
	}

	/**
	 * Parses an open-settings response. Any tag other than a status code throws.
	 */
	@SneakyThrows
	private DeregistrationListener parseOpenSettingsResponse( ListIterator<TlvEntry> iterator ) {
		boolean isStatusCode = false;
		DeregistrationListener settingsResponse = new DeregistrationListener();

		while ( iterator.hasNext() ) {
			TlvEntry tlv = iterator.next();
			int tag = tlv.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_STATUS_CODE:
				isStatusCode = true;
				settingsResponse.setStatusCode( ByteUtil.bytesToInt( tlv.getValue() ) );
				break;
			default:
				throw new SsoException( "[Undefined] tag, (" + tag
												+ ")invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE", 0 );
			}
		}

		// Unlike the other response parsers, this one needs the status code whatever its value.
		if ( !isStatusCode ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE",
									0 );
		}
		return settingsResponse;
	}

	/**
	 * Parses a register command. Unknown tags throw, except TAG_FINAL_CHALLENGE from the
	 * UAFProtocolTag set.
	 */
	@SneakyThrows
	private RegisterCommand parseRegisterCommand( ListIterator<TlvEntry> iterator ) {
		RegisterCommand registerCommand = new RegisterCommand();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_AUTHENTICATOR_INDEX:
				registerCommand.setVersion( ByteUtil.readSignedByte( entry.getValue() ) );
				tagField |= 0x0400;
				break;
			case TAG_APPID:
				registerCommand.setUserId( new String( entry.getValue(), "UTF-8" ) );
				tagField |= 0x0800;
				break;
			case TAG_USERNAME:
				registerCommand.setFacetId( new String( entry.getValue(), "UTF-8" ) );
				tagField |= 0x1000;
				break;
			case TAG_ATTESTATION_TYPE:
				registerCommand.setPriority( ByteUtil.bytesToInt( entry.getValue() ) );
				tagField |= 0x2000;
				break;
			case TAG_KEYHANDLE_ACCESS_TOKEN:
				registerCommand.setAttestation( entry.getValue() );
				tagField |= 0x4000;
				break;
			case TAG_USERVERIFY_TOKEN:
				registerCommand.setExtra( entry.getValue() );
				tagField |= 0x20000;
				break;
			default:
				if ( UAFProtocolTag.toEnumType( tag ) == UAFProtocolTag.TAG_FINAL_CHALLENGE ) {
					registerCommand.setChallenge( entry.getValue() );
					tagField |= 0x04;
				}
				else {
					throw new SsoException( "[Undefined] tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD", 0 );
				}
			}
		}

		// 0x7404 requires the key-handle access token (0x4000), the attestation type (0x2000), the
		// username (0x1000), the authenticator index (0x0400) and the final challenge (0x04).
		// TAG_APPID and TAG_USERVERIFY_TOKEN are optional.
		if ( 0x7404 != ( tagField & 0x7404 ) ) {
			throw new SsoException( "[Command] missing tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD", 0 );
		}
		return registerCommand;
	}

	/**
	 * Parses a register response and decodes its embedded assertion bytes into a RegAssertion.
	 */
	@SneakyThrows
	private AuthAssertion2 parseRegisterResponse( ListIterator<TlvEntry> iterator ) {
		int statusCode = AuthenticatorStatus.OK.getCode();
		AuthAssertion2 regResponse = new AuthAssertion2();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_KEYHANDLE:
				regResponse.setKeyHandle( entry.getValue() );
				tagField |= 0x010000;
				break;
			// The value is decoded again by parseRegAssertion with a new entry list, and the raw
			// bytes are kept as well, so later code can use either form.
			case TAG_AUTHENTICATOR_ASSERTION:
				regResponse.setRegAssertion( parseRegAssertion( entry.getValue() ) );
				regResponse.setRawAssertion( entry.getValue() );
				tagField |= 0x4000000;
				break;
			case TAG_STATUS_CODE:
				statusCode = ByteUtil.bytesToInt( entry.getValue() );
				regResponse.setStatusCode( statusCode );
				tagField |= 0x800000;
				break;
			default:
				throw new SsoException( "[Undefined] tag, (" + tag
												+ ")invalid tag composition in TAG_UAFV1_REGISTER_CMD_RESPONSE", 0 );
			}
		}

		// With an OK status (the default when no status tag appears), both the assertion
		// (0x4000000) and the status (0x800000) must be present. The key handle is optional.
		if ( ( ( 0x4800000 != ( tagField & 0x4800000 ) ) )
				&& ( ( AuthenticatorStatus.OK.getCode() == statusCode ) ) ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_REGISTER_CMD_RESPONSE",
									0 );
		}
		return regResponse;
	}

	/**
	 * Parses a sign command. Each TAG_KEYHANDLE adds to a list, and the other tags overwrite a
	 * single field.
	 */
	@SneakyThrows
	private SignCommand parseSignCommand( ListIterator<TlvEntry> iterator ) {
		SignCommand signCommand = new SignCommand();
		List<byte[]> keyHandles = new ArrayList<byte[]>();

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_APPID:
				signCommand.setUserId( new String( entry.getValue(), "UTF-8" ) );
				tagField |= 0x0800;
				break;
			case TAG_KEYHANDLE_ACCESS_TOKEN:
				signCommand.setSignature( entry.getValue() );
				tagField |= 0x4000;
				break;
			case TAG_TRANSACTION_CONTENT:
				signCommand.setFacetId( entry.getValue() );
				tagField |= 0x8000;
				break;
			case TAG_AUTHENTICATOR_INDEX:
				signCommand.setPriority( ByteUtil.readSignedByte( entry.getValue() ) );
				tagField |= 0x0400;
				break;
			case TAG_USERVERIFY_TOKEN:
				signCommand.setExtra( entry.getValue() );
				tagField |= 0x20000;
				break;
			case TAG_KEYHANDLE:
				keyHandles.add( entry.getValue() );
				tagField |= 0x10000;
				break;
			// Unknown tags other than TAG_FINAL_CHALLENGE are skipped, which differs from
			// parseRegisterCommand.
			default:
				if ( UAFProtocolTag.toEnumType( tag ) == UAFProtocolTag.TAG_FINAL_CHALLENGE ) {
					signCommand.setChallenge( entry.getValue() );
					tagField |= 0x04;
				}
			}
		}

		if ( keyHandles.size() > 0 ) {
			signCommand.setDataList( keyHandles );
		}

		// 0x4C04 requires the access token (0x4000), app ID (0x0800), authenticator index (0x0400)
		// and final challenge (0x04). Key handles, transaction content and the user-verify token
		// are optional.
		if ( 0x4C04 != ( tagField & 0x4C04 ) ) {
			throw new SsoException( "[Command] missing tag, invalid tag composition in TAG_UAFV1_SIGN_CMD", 0 );
		}

		return signCommand;
	}

	/**
	 * Parses a sign response that carries either one assertion or a username/key-handle list, but
	 * not both.
	 */
	@SneakyThrows
	private RegisterParams parseSignResponse( ListIterator<TlvEntry> iterator ) {
		int statusCode = AuthenticatorStatus.OK.getCode();
		RegisterParams signResponse = new RegisterParams();
		boolean isAlternativeSelection = false;

		int tagField = 0x00;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			int tag = entry.getTag();
			switch ( AuthCmdTag.toEnumType( tag ) ) {
			case TAG_STATUS_CODE:
				statusCode = ByteUtil.bytesToInt( entry.getValue() );
				signResponse.setStatusCode( statusCode );
				tagField |= 0x800000;
				break;
			// The shared isAlternativeSelection flag rejects a second assertion, and also an
			// assertion that comes after a username/key-handle list.
			case TAG_AUTHENTICATOR_ASSERTION:
				if ( isAlternativeSelection ) {
					throw new SsoException( "[AlternativeSelection] tag, " + tag
													+ "invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0 );

				}
				isAlternativeSelection = true;

				signResponse.setAuthAssertion( parseAuthAssertion( entry.getValue() ) );
				signResponse.setRawAssertion( entry.getValue() );

				tagField |= 0x4000000;
				break;
			case TAG_USERNAME_AND_KEYHANDLE:
				if ( isAlternativeSelection ) {
					throw new SsoException( "[AlternativeSelection] tag, " + tag
													+ "invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0 );

				}
				// parseUsernameAndKeyHandles reads every remaining entry, so a status code that
				// follows the list is taken as a record field and throws there.
				isAlternativeSelection = true;
				signResponse.setUsernameAndKeyHandles( parseUsernameAndKeyHandles( iterator ) );
				tagField |= 0x2000000;
				break;
			default:
				throw new SsoException( "[Undefined] tag, (" + tag
												+ ")invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE", 0 );
			}
		}

		// With an OK status, either status plus list (0x2800000) or status plus assertion
		// (0x4800000) must be present. A non-OK status skips the check.
		if ( ( 0x2800000 != ( tagField & 0x2800000 ) ) && ( 0x4800000 != ( tagField & 0x4800000 ) )
				&& ( AuthenticatorStatus.OK.getCode() == statusCode ) ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in TAG_UAFV1_SIGN_CMD_RESPONSE",
									0 );
		}
		return signResponse;
	}

	/**
	 * Groups the remaining entries into AuthKeyRecord objects, two entries per record.
	 */
	@SneakyThrows
	private List<AuthKeyRecord> parseUsernameAndKeyHandles( ListIterator<TlvEntry> iterator ) {
		List<AuthKeyRecord> keyRecords = new ArrayList<AuthKeyRecord>();
		AuthCmdTag tag;

		int index = 0;
		while ( iterator.hasNext() ) {
			TlvEntry entry = iterator.next();
			tag = AuthCmdTag.toEnumType( entry.getTag() );

			// A record is opened on every even index whatever the tag. For example, five entries
			// give three records, and the last one has a single field set. The order inside a pair
			// is not checked, so two usernames in one pair leave only the second.
			if ( index % 2 == 0 ) {
				keyRecords.add( new AuthKeyRecord() );
			}

			switch ( tag ) {
			case TAG_USERNAME:
				keyRecords.get( keyRecords.size() - 1 ).setUsername( entry.getValue() );
				break;
			case TAG_KEYHANDLE:
				keyRecords.get( keyRecords.size() - 1 ).setKeyHandle( entry.getValue() );
				break;
			default:
				throw new SsoException( "[Undefined] tag, (" + entry.getTag()
												+ ")invalid tag composition in TAG_USERNAME_AND_KEYHANDLE", 0 );
			}
			index++;
		}
		return keyRecords;
	}

	/**
	 * Entry point for command bytes. The first entry picks the command type, and the rest of the
	 * list is left to that command's parser.
	 */
	@SneakyThrows
	public UafCommand parseCommand( byte[] command ) {
		UafCommand uafCommand;
		List<TlvEntry> list = tlvDecoder.parse( 4096, command );
		ListIterator<TlvEntry> iterator = list.listIterator();
		// An input that decodes to no entries is rejected before any tag is read.
		TlvEntry tlv = iterator.hasNext() ? iterator.next() : null;
		if ( tlv == null ) {
			throw new SsoException( "[Command] missing tag, invalid tag composition in AUTH CMD", 0 );
		}
		CommandTag.isCommandTag( tlv.getTag() );
		switch ( CommandTag.toEnumType( tlv.getTag() ) ) {
		// GetInfo carries no fields, so any entries after its tag are not read.
		case TAG_UAFV1_GETINFO_CMD:
			uafCommand = new GetInfoCommand();
			break;
		case TAG_UAFV1_REGISTER_CMD:
			uafCommand = parseRegisterCommand( iterator );
			break;
		case TAG_UAFV1_SIGN_CMD:
			uafCommand = parseSignCommand( iterator );
			break;
		case TAG_UAFV1_DEREGISTER_CMD:
			uafCommand = parseDeregisterCommand( iterator );
			break;
		case TAG_UAFV1_OPEN_SETTINGS_CMD:
			uafCommand = parseOpenSettingsCommand( iterator );
			break;
		default:
			throw new SsoException( "[Undefined] tag, invalid tag composition in AUTH CMD", 0 );
		}
		return uafCommand;
	}

	/**
	 * Entry point for response bytes. It mirrors parseCommand, with dispatch on the response tags.
	 */
	@SneakyThrows
	public AuthCmdResponse parseResponse( byte[] authCmd ) {
		AuthCmdResponse authCmdResponse;
		List<TlvEntry> list = tlvDecoder.parse( 4096, authCmd );
		ListIterator<TlvEntry> iterator = list.listIterator();
		TlvEntry tlv = iterator.hasNext() ? iterator.next() : null;
		if ( tlv == null ) {
			throw new SsoException( "[CommandResponse] missing tag, invalid tag composition in AUTH CMD RESP", 0 );
		}
		CommandTag.isCommandResponseTag( tlv.getTag() );
		// Each response parser reads the remaining entries, so the message's tags must all follow
		// the first one in the decoded list.
		switch ( CommandTag.toEnumType( tlv.getTag() ) ) {
		case TAG_UAFV1_GETINFO_CMD_RESPONSE:
			authCmdResponse = parseGetInfoResponse( iterator );
			break;
		case TAG_UAFV1_REGISTER_CMD_RESPONSE:
			authCmdResponse = parseRegisterResponse( iterator );
			break;
		case TAG_UAFV1_SIGN_CMD_RESPONSE:
			authCmdResponse = parseSignResponse( iterator );
			break;
		case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
			authCmdResponse = parseDeregisterResponse( iterator );
			break;
		case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
			authCmdResponse = parseOpenSettingsResponse( iterator );
			break;
		default:
			throw new SsoException( "[Undefined] tag, invalid tag composition in AUTH CMD RESP", 0 );
		}
		return authCmdResponse;
	}
}
