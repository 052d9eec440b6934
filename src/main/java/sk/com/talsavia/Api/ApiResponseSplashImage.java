package sk.com.talsavia.Api;

/** Next splash screen: texts, colour and image. */
public class ApiResponseSplashImage {
    /** Up to three lines joined by "||". */
    public String textContents;
    public String textColor;
    public String imageName;
    public String imagePath;
    public String imageSize;
    public String defaultYn;
}
