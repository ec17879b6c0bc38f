/*
 * Mutable holder that groups a raw frame buffer with its extraction result, rotation, dimensions,
 * pixel format and a timestamp. Each field is set through the full constructor or its setter; the
 * no-arg constructor leaves references null and numbers zero.
 */
package com.zaldedor.sdk.library;

import com.zaldedor.sdk.extractor.ExtractionResult;
import com.zaldedor.sdk.imaging.ImageFormat;

public class ExtractParams {

	private byte[] extractImageData;
	private ExtractionResult detectResult;
	private int extractRotation;
	private int width;
	private int height;
	private ImageFormat format;
	/**
	 * Package-private, so classes in this package can read it directly as well as through getTime.
	 */
	long time;

	public ExtractParams() {
	}

	public ExtractParams(byte[] extractImage, ExtractionResult detectResult, long time, int rotation, int width, int height, ImageFormat format) {
		// The array is kept by reference, not copied; later writes to it by the caller show
		// through here.
		this.extractImageData = extractImage;
		this.detectResult = detectResult;
		this.extractRotation = rotation;
		this.width = width;
		this.height = height;
		this.time = time;
		this.format = format;
	}

	public byte[] getExtractImageData() {
		return extractImageData;
	}

	public void setExtractImageData(byte[] extractImage) {
		this.extractImageData = extractImage;
	}

	public int getExtractRotation() {
		return extractRotation;
	}

	public void setExtractRotation(int rotation) {
		this.extractRotation = rotation;
	}

	public ExtractionResult getExtractionResult() {
		return detectResult;
	}

	public void setExtractionResult(ExtractionResult detectResult) {
		this.detectResult = detectResult;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setTime(long time) { this.time = time;}

	public long getTime() { return this.time;}

	public ImageFormat getFormat() {
		return format;
	}

	public void setFormat(ImageFormat format) {
		this.format = format;
	}
}
