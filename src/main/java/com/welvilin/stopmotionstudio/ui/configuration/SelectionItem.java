/*
 * A data holder for one cell of a selection view. Many accessors are aliases over the same few
 * fields, so a write through one name is visible through the others. The title, label,
 * description, image, image path and image resource fields each back several getters or setters.
 * getValue and getLabel fall back to another field when their own is unset.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.graphics.Bitmap;

/**
 * Elemento de una vista de seleccion: identificador, valor, textos e imagen de la celda.
 */
public class SelectionItem {

	private Object identifier;
	private Object value;
	private String title;
	private String label;
	private String description;
	private Bitmap image;
	private Bitmap badge;
	private String imagePath;
	private int imageResource;
	private int placeholder;
	private String imageName;
	private int number;
	private int index;
	/**
	 * The field is boxed so that null can mean no numeric value, unlike number and index, which
	 * default to 0.
	 */
	private Double numericValue;
	private String mimeType;
	private Object data;
	/**
	 * Items start enabled.
	 */
	private boolean enabled = true;

	/**
	 * Requiere la compra del paquete de funciones.
	 */
	public boolean locked;

	public SelectionItem(Object identifier) {
		this.identifier = identifier;
	}

	public Object getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the same field as getIdentifier.
	 */
	public Object getKey() {
		return identifier;
	}

	/**
	 * El valor; si no se asigno ninguno, el identificador.
	 */
	public Object getValue() {
		// OpacityConfiguration's items set no value, so getValue returns their Double identifier.
		return value != null ? value : identifier;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * getName and setName use the title field, so setName replaces any title set earlier.
	 */
	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	/**
	 * Etiqueta corta; si no se asigno ninguna, el titulo.
	 */
	public String getLabel() {
		return label != null ? label : title;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * This writes the same field as setLabel, so whichever is called last wins.
	 */
	public void setShortTitle(String shortTitle) {
		this.label = shortTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * getText, setDetail and setSubtitle all use the description field, so the last setter called
	 * decides what getText returns.
	 */
	public String getText() {
		return description;
	}

	public void setDetail(String detail) {
		this.description = detail;
	}

	public void setSubtitle(String subtitle) {
		this.description = subtitle;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * getBitmap, getIcon and getPreviewImage all return the one image field, and setIcon and
	 * setPreviewImage overwrite it.
	 */
	public Bitmap getBitmap() {
		return image;
	}

	public Bitmap getIcon() {
		return image;
	}

	public void setIcon(Bitmap icon) {
		this.image = icon;
	}

	public Bitmap getPreviewImage() {
		return image;
	}

	public void setPreviewImage(Bitmap previewImage) {
		this.image = previewImage;
	}

	public void setBadge(Bitmap badge) {
		this.badge = badge;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * An alias of getImagePath.
	 */
	public String getPath() {
		return imagePath;
	}

	public int getImageResource() {
		return imageResource;
	}

	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}

	/**
	 * This and setIconResource are aliases of setImageResource, and a resource id of 0 is the
	 * unset default.
	 */
	public void setIconResId(int resId) {
		this.imageResource = resId;
	}

	public void setIconResource(int resId) {
		this.imageResource = resId;
	}

	public int getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(int placeholder) {
		this.placeholder = placeholder;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Double getNumericValue() {
		return numericValue;
	}

	public void setNumericValue(Double numericValue) {
		this.numericValue = numericValue;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
