package uaf.command;

/** Base of the ASM response data objects (serialised as the ASM response's responseData). */
public class ResponseData {
}
