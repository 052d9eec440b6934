/*
 * Debug helpers that build a short caller trace from the current stack for log lines, dump an
 * object's getters or public fields through reflection into one string, and URL-encode text.
 * buildCallerTrace relies on findCallerIndex to step past the logging class's own frames before it
 * chooses which frames to print.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class TraceUtils {

    /**
     * 함수를 호출한 함수를 찾을 때 사용 (로그 클래스를 건너뛴 스택 위치)
     */
    private static int findCallerIndex(StackTraceElement[] elements){
        // Scanning starts at index 5. It returns the index just before the first frame outside
        // RpLog, or -1 if every frame from 5 on belongs to RpLog.
        for(int i =5; i <elements.length; i++) {
            if (!TextUtils.equals(elements[i].getClassName(), RpLog.class.getName())) {
                return i-1;
            }
        }
        return -1;
    }

    /**
     * 함수를 호출한 함수의 정보를 만들 때 사용
     * ex) ExampleClass.callerFunction  (ExampleClass.java:10)
     */
    public static String buildCallerTrace(String prefix){
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        int callerIndex = findCallerIndex(ste);

        String space = " ";

        // Prints up to three frames above callerIndex, fewer near the end of the stack. For
        // example, a length of 9 and a callerIndex of 7 give debug = 9 - 7 - 1 = 1, so only frame
        // 8 is printed.
        int debug = 3;

        if(callerIndex +3 > ste.length){
            debug = ste.length - callerIndex -1;
        }


        // Frames are printed from farthest to nearest, each indented three spaces more, and only
        // the first printed entry is followed by a line break. With callerIndex 4 and enough
        // frames, frames 7, 6 and 5 are printed in that order.
        for(int i=debug; i >= 1 ; i--){
            if(callerIndex+i < ste.length) {
                sb.append(prefix);
                sb.append(space);
                sb.append(simpleClassName(ste[callerIndex + i].getClassName()));
                sb.append(".");
                sb.append(ste[callerIndex + i].getMethodName());

                sb.append(" ");
                sb.append(" (");
                sb.append(ste[callerIndex + i].getFileName());
                sb.append(":");
                sb.append(ste[callerIndex + i].getLineNumber());
                sb.append(")");
                space += "   ";

                if (i == debug) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    private static String simpleClassName(final String fqcn){
        if(TextUtils.isEmpty(fqcn)){
            return "";
        }
        // With no dot, lastIndexOf gives -1 and the whole name is kept. Nested classes keep their
        // $ part, so "a.b.Outer$Inner" gives "Outer$Inner".
        return fqcn.substring(fqcn.lastIndexOf(".") + 1);
    }

    /**
     * 리플렉션 주의, 파라미터로 받은 object의 get*() method를 호출해서 string으로 반환
     */
    public static String dumpGetters(Object obj){
        StringBuilder builder = new StringBuilder();

        // getMethods lists public methods, inherited ones included, in no set order. The check
        // below keeps only those declared by the object's exact runtime class.
        Method[] methods = obj.getClass().getMethods();

        for(int i=0; i < methods.length ; i++){
            Method method = methods[i];
            if(method.getDeclaringClass() != obj.getClass()){
                continue;
            }

            if(method.getName().startsWith("get")) {
                try {
                    // A getter that needs arguments throws here and is skipped silently, as is any
                    // getter that throws. Every entry, the last one included, ends with "  , ".
                    Object value = method.invoke(obj);
                    builder.append("[");
                    builder.append(method.getName());
                    builder.append("::");
                    builder.append(value);
                    builder.append("]");
                    builder.append("  , ");
                } catch (Exception e) {

                }
            }

        }

        return builder.toString();
    }

    /**
     * 리플렉션 주의, 파라미터로 받은 object의 field를 string으로 반환
     */
    public static String dumpFields(Object obj){
        StringBuilder builder = new StringBuilder();

        // getFields returns public fields, inherited and static ones included, and does not list
        // non-public fields.
        Field [] fields = obj.getClass().getFields();

        for(int i =0; i < fields.length; i++){
            Field field = fields[i];
            try {
                builder.append("[");
                builder.append(field.getName());
                builder.append("::");
                builder.append(field.get(obj));
                builder.append("]");
                builder.append("  , ");
            }catch (Exception e){

            }
        }
        return builder.toString();
    }

    /**
     * Returns the input unchanged if UTF-8 encoding is reported unsupported.
     */
    public static String urlEncode(String str){
        String encodedStr = str;
        try {
            encodedStr = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        return encodedStr;
    }
}
