/*
 * Holds up to four bitmaps for the current item, a small and large logo and a small and large
 * cover, and posts an ArtworkEvent carrying itself on the default EventBus after every change.
 * Readers ask small() or large(), which prefer the cover over the logo.
 */
package ru.jalvebex.util;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

import ru.jalvebex.event.ArtworkEvent;

public final class Artwork {

	private Bitmap logoSmall;
	private Bitmap logoLarge;
	private Bitmap coverSmall;
	private Bitmap coverLarge;

	/**
	 * Only the small variants count, so a lone large bitmap reports false here.
	 */
	public boolean isPresent() {
		return logoSmall != null || coverSmall != null;
	}

	public boolean hasLargeSize() {
		return logoLarge != null || coverLarge != null;
	}

	public void reset() {
		coverLarge = null;
		coverSmall = null;
		logoLarge = null;
		logoSmall = null;
		notifyChanged();
	}

	/**
	 * Clears only the cover pair; the logos stay, so small() and large() then fall back to them.
	 */
	public void resetCover() {
		coverLarge = null;
		coverSmall = null;
		notifyChanged();
	}

	public void setLogoSmall(Bitmap logoSmall) {
		this.logoSmall = logoSmall;
		notifyChanged();
	}

	public void setLogoLarge(Bitmap logoLarge) {
		this.logoLarge = logoLarge;
		notifyChanged();
	}

	public void setCoverSmall(Bitmap coverSmall) {
		this.coverSmall = coverSmall;
		notifyChanged();
	}

	public void setCoverLarge(Bitmap coverLarge) {
		this.coverLarge = coverLarge;
		notifyChanged();
	}

	/**
	 * Runs on every setter, including when null is set or the value is unchanged.
	 */
	private void notifyChanged() {
		EventBus.getDefault().post(new ArtworkEvent(this));
	}

	@Nullable
	public Bitmap small() {
		return coverSmall != null ? coverSmall : logoSmall;
	}

	@Nullable
	public Bitmap large() {
		return coverLarge != null ? coverLarge : logoLarge;
	}

	public static Artwork empty() {
		return new Artwork();
	}

}
