/*
 * One message row: firstText holds the content, secondText the timestamp and thirdText the type.
 */
package app.ui;

public final class TextHolder {
    public String firstText;
    public String secondText;
    public String thirdText;
}
