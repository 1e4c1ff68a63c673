package mam.reader.ilibrary.api;

/**
 * Addresses of the app's server. Every host comes from one setting, the system property
 * "ijakarta.server" read once when this class loads, with a placeholder host as its default.
 * Paths ending in "Url" are joined to a base URL (baseUrl, dlsBaseUrl or the app's current base
 * URL), except the absolute URLs below, which already carry their host.
 */
public class ApiEndpoints
{
	public static final String serverProperty = "ijakarta.server";
	public static final String defaultServerUrl = "http://api.ijakarta.example/";

	public static final String serverUrl = readServerUrl();

	public static final String baseUrl = serverUrl + "api/";
	// Base URL of the local server ("DLS") reached on a library's own network.
	public static final String dlsBaseUrl = serverUrl + "dls/api/";

	public static final String clientId = "ijakarta-android";
	public static final String clientSecret = "ijakarta-android-secret";
	public static final String apiToken = "ijakarta-android-pass";
	public static final String appVersion = "34";

	public static final String bookType = "Book";
	public static final String reviewType = "Review";
	public static final String commentType = "Comment";

	// Absolute URLs.
	public static final String infoJsonUrl = serverUrl + "static/info.json";
	public static final String versionConfigUrl = serverUrl + "static/version.json";
	public static final String appIntroJsonUrl = serverUrl + "static/app_intro.json";
	public static final String howtoJsonUrl = serverUrl + "static/howto.json";
	public static final String faqJsonUrl = serverUrl + "static/faq.json";
	// Search URLs already carry a query string, so callers append "&q=...".
	public static final String booksSearchUrl = baseUrl + "search/books?client_id=" + clientId;
	public static final String usersSearchUrl = baseUrl + "search/users?client_id=" + clientId;
	public static final String librariesSearchUrl = baseUrl + "search/libraries?client_id=" + clientId;
	public static final String dlsBooksSearchUrl = dlsBaseUrl + "search/books?client_id=" + clientId;
	public static final String dlsUsersSearchUrl = dlsBaseUrl + "search/users?client_id=" + clientId;
	public static final String dlsLibrariesSearchUrl = dlsBaseUrl + "search/libraries?client_id=" + clientId;
	// Event streams (callers append "?events=<channel>") and the subscriber host.
	public static final String feedEventsUrl = serverUrl + "events/feed";
	public static final String messagingEventsUrl = serverUrl + "events/messaging";
	public static final String subscriberUrl = serverUrl + "subscriber/";
	public static final String catalogListingUrl = serverUrl + "catalog/listing";

	// Account.
	public static final String refreshTokenUrl = "users/refresh_token";
	public static final String loginUrl = "users/login";
	public static final String loginFacebookUrl = "users/login_facebook";
	public static final String syncFacebookUrl = "users/sync_facebook";
	public static final String hasMocoAccountUrl = "users/has_account";
	public static final String resendVerificationUrl = "users/resend_verification";
	public static final String resendEmailUrl = "users/resend_email";
	public static final String forgotPasswordUrl = "users/forgot_password";
	public static final String resetPasswordUrl = "users/reset_password";
	public static final String changePasswordUrl = "users/change_password";
	public static final String registerUrl = "users/register";
	public static final String signupFacebookUrl = "users/register_facebook";
	public static final String registerTwitterUrl = "users/register_twitter";
	public static final String profileUrl = "users/profile";
	public static final String profileInfoUrl = "users/profile_info";
	public static final String editProfileUrl = "users/edit";
	public static final String editAvatarUrl = "users/avatar";
	public static final String suggestFriendsUrl = "users/suggest_friends";
	public static final String followerProfileUrl = "users/followers";
	public static final String followingProfileUrl = "users/followings";
	public static final String likeUsersUrl = "users/likers";
	public static final String hasFollowUrl = "follows/has_follow";
	public static final String followUrl = "follows/add";
	public static final String unfollowUrl = "follows/delete";
	public static final String blockUserUrl = "users/block";
	public static final String unblockUserUrl = "users/unblock";
	public static final String reportUserUrl = "users/report";
	public static final String blockStatusUrl = "users/block_status";
	public static final String reportStatusUrl = "users/report_status";
	public static final String authorDetailUrl = "authors/detail";
	public static final String authorBooksUrl = "authors/books";
	public static final String shareActivityUrl = "shares/add";

	// Books.
	public static final String sortIndexUrl = "books";
	public static final String sortFeaturedUrl = "books/featured";
	public static final String sortPopularUrl = "books/popular";
	public static final String sortNewestUrl = "books/newest";
	public static final String sortRecommendedUrl = "books/recommended";
	public static final String sortFreeUrl = "books/free";
	public static final String sortCategoryUrl = "books/category";
	public static final String sortDonationUrl = "books/donation";
	public static final String sortLibraryUrl = "books/library";
	public static final String searchUrl = "books/search";
	public static final String categoriesIndexUrl = "categories";
	public static final String bookDetailV2Url = "books/detail";
	public static final String recommendedBooksUrl = "books/related";
	public static final String isMyBookUrl = "books/is_my_book";
	public static final String borrowBookAltUrl = "books/borrow";
	public static final String buyBookUrl = "books/buy";
	public static final String rentBookUrl = "books/rent";
	public static final String downloadFreeUrl = "books/download_free";
	public static final String addQueueUrl = "queues/add";
	public static final String queuesIndexUrl = "queues";
	public static final String itemsIndexUrl = "items";
	public static final String borrowHistoriesUrl = "borrows/histories";
	public static final String returnItemUrl = "items/return";
	public static final String deleteQueueUrl = "queues/delete";
	public static final String deleteHistoryUrl = "borrows/delete";
	public static final String userReadsUrl = "users/reads";
	public static final String wantBookUrl = "books/wanters";
	public static final String readingBookUrl = "books/readers";
	public static final String hasReadingBooksUrl = "books/has_read";
	public static final String hasBorrowUrl = "books/borrowers";
	public static final String userWantThisUrl = "books/queue_users";
	public static final String recommendBookUrl = "books/recommend";
	public static final String updatePercentageUrl = "books/reading_progress";
	public static final String getRateUrl = "ratings";
	public static final String addRatingUrl = "ratings/add";

	// Reviews, comments and likes.
	public static final String reviewsIndexUrl = "reviews";
	public static final String addReviewUrl = "reviews/add";
	public static final String deleteReviewUrl = "reviews/delete";
	public static final String commentsIndexUrl = "comments";
	public static final String addCommentUrl = "comments/add";
	public static final String deleteCommentUrl = "comments/delete";
	public static final String addLikeUrl = "likes/add";
	public static final String cancelLikeUrl = "likes/cancel";
	public static final String reportLikeUrl = "likes/report";

	// Libraries (ePustaka).
	public static final String librariesIndexUrl = "libraries";
	public static final String librariesSortBaseUrl = "libraries/sort/";
	public static final String libraryDetailUrl = "libraries/detail";
	public static final String libraryFollowerUrl = "libraries/followers";
	public static final String librarySearchUrl = "libraries/search_books";
	public static final String searchAksaramayaUrl = "libraries/search_collection";
	public static final String browseCollectionsUrl = "libraries/collections";
	public static final String recommendedCollectionsUrl = "libraries/recommended_collections";
	public static final String addEpustakaUrl = "libraries/add";
	public static final String editEpustakaUrl = "libraries/edit";
	public static final String editEpustakaLogoUrl = "libraries/logo";
	public static final String checkUsersEpustakaUrl = "libraries/user_libraries";
	public static final String isMemberUrl = "libraries/is_member";
	public static final String isMembershipExpiredUrl = "libraries/is_membership_expired";
	public static final String signupMemberUrl = "libraries/join";
	public static final String extendMembershipUrl = "libraries/extend_membership";

	// Feed, notifications and messages.
	public static final String feedsUrl = "feeds";
	public static final String feedDetailUrl = "feeds/detail";
	public static final String notificationsUrl = "notifications";
	public static final String markNotificationReadUrl = "notifications/read";
	public static final String messagesIndexUrl = "messages";
	public static final String markMessageReadUrl = "messages/read";
	public static final String conversationUrl = "messages/conversation";
	public static final String sendMessageUrl = "messages/send";

	// Notes and memos.
	public static final String notesIndexUrl = "notes";
	public static final String addNoteUrl = "notes/add";
	public static final String editNoteUrl = "notes/edit";
	public static final String deleteNoteUrl = "notes/delete";
	public static final String memosIndexUrl = "memos";
	public static final String addMemoUrl = "memos/add";
	public static final String deleteMemoUrl = "memos/delete";

	// Points balance.
	public static final String purchaseHistoriesUrl = "balance/histories";
	public static final String vouchersIndexUrl = "balance/vouchers";
	public static final String topupByCodeUrl = "balance/topup_code";
	public static final String giftUrl = "balance/gift";
	public static final String klikpayParametersUrl = "balance/klikpay_parameters";
	public static final String mandiriMatmUrl = "balance/mandiri_matm";

	// Donations.
	public static final String donationBox2Url = "donations/box";
	public static final String saveDonationBoxUrl = "donations/box/add";
	public static final String editDonationBoxUrl = "donations/box/edit";
	public static final String deleteDonationBoxUrl = "donations/box/delete";
	public static final String saveDonationApiV4Url = "donations/save";
	public static final String donationPaymentMethodsUrl = "donations/payment_methods";
	public static final String detailDonationConfirmationUrl = "donations/confirmation";
	public static final String uploadConfirmationUrl = "donations/upload_confirmation";
	public static final String donationsVerifiedNotifUrl = "donations/verified";
	public static final String donationsVerifyingNotifUrl = "donations/verifying";
	public static final String unverifiedDonationsNotifUrl = "donations/unverified";
	public static final String donatorsListUrl = "donations/donators";
	public static final String usersDonationListUrl = "donations/user_books";

	// Subscriptions.
	public static final String subscriptionsIndexUrl = "subscriptions";
	public static final String saveSubscriptionUrl = "subscriptions/save";
	public static final String subscriptionDetailConfirmationUrl = "subscriptions/confirmation";
	public static final String subscriptionsHistoryUrl = "subscriptions/history";

	// Catalogue orders (OPAC).
	public static final String provinsiLocationUrl = "locations/provinsi";
	public static final String kabupatenLocationUrl = "locations/kabupaten";

	static String readServerUrl()
	{
		String url = System.getProperty(serverProperty);
		if (url == null || url.trim().length() == 0)
			url = defaultServerUrl;
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	public static class ResponseKeys
	{
		public static final String metaKey = "meta";
		public static final String codeKey = "code";
		public static final String dataKey = "data";
		public static final String errorMessageKey = "error_message";
		public static final String confirmKey = "confirm";
		public static final String currentPageKey = "current_page";
		public static final String currentPageResultKey = "current_page_result";
		public static final String totalResultKey = "total_result";
		public static final String offsetKey = "offset";
		public static final String limitKey = "limit";

		public static final int statusOk = 200;
		public static final int statusBadRequest = 400;
		public static final int statusUnauthorized = 401;
		public static final int statusNotFound = 404;
	}
}
