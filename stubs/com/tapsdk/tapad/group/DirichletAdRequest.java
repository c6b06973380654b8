// Stand-in for the ad SDK's ad request (an ad service, not rebuilt): the ad space and the reward.
package com.tapsdk.tapad.group;

public final class DirichletAdRequest {
	public final long spaceId;
	public final String rewardName;
	public final int rewardAmount;

	private DirichletAdRequest(Builder builder) {
		spaceId = builder.spaceId;
		rewardName = builder.rewardName;
		rewardAmount = builder.rewardAmount;
	}

	public static final class Builder {
		private long spaceId;
		private String rewardName = "";
		private int rewardAmount;

		public Builder withSpaceId(long spaceId) { this.spaceId = spaceId; return this; }

		public Builder withRewardName(String rewardName) { this.rewardName = rewardName; return this; }

		public Builder withRewardAmount(int rewardAmount) { this.rewardAmount = rewardAmount; return this; }

		public DirichletAdRequest build() { return new DirichletAdRequest(this); }
	}
}
