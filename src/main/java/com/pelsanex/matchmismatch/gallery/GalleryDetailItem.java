/*
 * Plain value object: the constructor sets the three fields once, and the getters read back the id
 * and the photo number.
 */
package com.pelsanex.matchmismatch.gallery;

/**
 * One ranked entry of the gallery: the user, which photo (0 for a couple) and its average score.
 */
public class GalleryDetailItem {

	private long userId;
	private int userPhoto;
	private int userScore;

	public GalleryDetailItem(long userId, int userPhoto, int userScore) {
		this.userId = userId;
		this.userPhoto = userPhoto;
		this.userScore = userScore;
	}

	public long getUserId() {
		return userId;
	}

	public int getUserPhoto() {
		return userPhoto;
	}
}
