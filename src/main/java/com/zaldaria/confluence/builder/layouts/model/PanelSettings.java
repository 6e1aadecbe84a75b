/*
 * Holds the CSS values of one layout panel as strings, with null as unset, and merges them with
 * another panel's values through ModelUtils. overlay copies the other panel's non-null values on
 * top, and underlay clears the values equal to the other's, so only the differences stay set.
 * Merging walks this object's class chain and handles only the levels the argument also belongs
 * to, so subclasses such as ContentPanelSettings follow the same rules for their extra fields.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

/**
 * The CSS settings of one panel of a layout; null means "not set", so the value is inherited.
 */
public class PanelSettings implements Serializable {

	/**
	 * Each field is a nullable String holding a CSS value as typed, and nothing converts or checks
	 * it. ModelUtils copies field to field within the same class, so renaming a field here only
	 * changes its accessors. Fields must stay non-static to be merged, and must stay of a
	 * reference type because underlay stores null in them.
	 */
	private String backgroundColor;
	private String backgroundAttachment;
	private String backgroundImage;
	private String backgroundPosition;
	private String backgroundRepeat;
	private String borderStyle;
	private String borderWidth;
	private String borderColor;
	private String width;
	private String height;
	private String maxWidth;
	private String minWidth;
	private String maxHeight;
	private String minHeight;
	private String padding;
	private String margin;
	private String overflow;
	private String verticalAlign;
	private String textAlign;
	private String fontFamily;
	private String fontVariant;
	private String textTransform;
	private String fontSize;
	private String fontWeight;
	private String fontStyle;
	private String letterSpacing;
	private String wordSpacing;
	private String direction;
	private String lineHeight;
	private String whiteSpace;
	private String textDecoration;
	private String color;

	public PanelSettings() {
	}

	/**
	 * Copies every non-null setting of the given settings onto these.
	 */
	public void overlay(PanelSettings settings) {
		// Example: a ContentPanelSettings overlaid with a plain PanelSettings takes only these CSS
		// fields, because the ContentPanelSettings level is skipped when the argument is not an
		// instance of it, so content, visible and defer stay as they were. A null argument changes
		// nothing.
		ModelUtils.overlay(this, settings);
	}

	/**
	 * Clears every setting that equals the given settings' one, so it is inherited again.
	 */
	public void underlay(PanelSettings settings) {
		// Example: when this.fontSize is "12px" and the argument's is "12px", this.fontSize
		// becomes null, while "14px" against "12px" keeps "14px". A null in the argument never
		// clears anything.
		ModelUtils.underlay(this, settings);
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getBackgroundAttachment() {
		return backgroundAttachment;
	}

	public void setBackgroundAttachment(String backgroundAttachment) {
		this.backgroundAttachment = backgroundAttachment;
	}

	/**
	 * Any string is accepted, including an empty one, which is non-null and so is copied by
	 * overlay over a value that was set.
	 */
	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getBackgroundPosition() {
		return backgroundPosition;
	}

	public void setBackgroundPosition(String backgroundPosition) {
		this.backgroundPosition = backgroundPosition;
	}

	public String getBackgroundRepeat() {
		return backgroundRepeat;
	}

	public void setBackgroundRepeat(String backgroundRepeat) {
		this.backgroundRepeat = backgroundRepeat;
	}

	public String getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(String borderStyle) {
		this.borderStyle = borderStyle;
	}

	public String getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(String borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getWidth() {
		return width;
	}

	/**
	 * Width is stored as given, so "100" and "100px" are different values and underlay will not
	 * clear one against the other.
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(String maxWidth) {
		this.maxWidth = maxWidth;
	}

	public String getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(String minWidth) {
		this.minWidth = minWidth;
	}

	public String getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(String maxHeight) {
		this.maxHeight = maxHeight;
	}

	public String getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(String minHeight) {
		this.minHeight = minHeight;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}

	public String getMargin() {
		return margin;
	}

	public void setMargin(String margin) {
		this.margin = margin;
	}

	public String getOverflow() {
		return overflow;
	}

	public void setOverflow(String overflow) {
		this.overflow = overflow;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontVariant() {
		return fontVariant;
	}

	public void setFontVariant(String fontVariant) {
		this.fontVariant = fontVariant;
	}

	public String getTextTransform() {
		return textTransform;
	}

	public void setTextTransform(String textTransform) {
		this.textTransform = textTransform;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public String getLetterSpacing() {
		return letterSpacing;
	}

	public void setLetterSpacing(String letterSpacing) {
		this.letterSpacing = letterSpacing;
	}

	public String getWordSpacing() {
		return wordSpacing;
	}

	public void setWordSpacing(String wordSpacing) {
		this.wordSpacing = wordSpacing;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(String lineHeight) {
		this.lineHeight = lineHeight;
	}

	public String getWhiteSpace() {
		return whiteSpace;
	}

	public void setWhiteSpace(String whiteSpace) {
		this.whiteSpace = whiteSpace;
	}

	public String getTextDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(String textDecoration) {
		this.textDecoration = textDecoration;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Colour strings are compared exactly by underlay, so "Red" and "red", or "#fff" and
	 * "#ffffff", stay set as differing values.
	 */
	public void setColor(String color) {
		this.color = color;
	}
}
