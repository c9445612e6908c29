package com.garmetro.map.activity.post;

import static com.garmetro.map.activity.post.PostsTestSupport.idle;
import static com.garmetro.map.activity.post.PostsTestSupport.signIn;
import static com.garmetro.map.activity.post.PostsTestSupport.tap;
import static com.garmetro.map.activity.post.PostsTestSupport.text;
import static com.garmetro.map.activity.post.PostsTestSupport.views;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.PostSectionEntity;
import com.garmetro.map.entity.posts.PostEntity;
import com.garmetro.map.entity.posts.PostsResultEntity;
import com.garmetro.map.entity.posts.UploaderEntity;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.config.PostDraftManager;
import com.garmetro.map.standin.server.StandinServer;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.SurfPostListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Making a post from the album, and what liking, editing and deleting do to the post lists. */
/** Photos are decoded for real (native graphics), as the upload compresses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostFlowTest {

    @Before
    public void setUp() throws Exception {
        PostsTestSupport.appStarted();
        PostDraftManager.getInstance().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG photo taken at the given place (its position in the EXIF GPS tags). */
    private static File photo(String name, double lat, double lng) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | name.length() * 20);
        }
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng >= 0 ? "E" : "W");
        exif.saveAttributes();
        return file;
    }

    /** A coordinate as EXIF writes it: degrees, minutes and seconds as rationals. */
    private static String dms(double value) {
        value = Math.abs(value);
        int degrees = (int) value;
        int minutes = (int) ((value - degrees) * 60);
        long seconds = Math.round(((value - degrees) * 60 - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    private static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("an activity was started from " + from.getClass().getSimpleName(), intent);
        return intent;
    }

    /** The ids of the posts the post lists (SurfPostListView) under the activity show. */
    private static List<String> listedPosts(Activity activity) {
        List<String> ids = new ArrayList<>();
        for (SurfPostListView list : views(activity.getWindow().getDecorView(), SurfPostListView.class)) {
            RecyclerView grid = list.findViewById(R.id.gridview);
            for (Object item : ((BaseQuickAdapter) grid.getAdapter()).getData()) {
                PostSectionEntity section = (PostSectionEntity) item;
                if (!section.isHeader) ids.add(section.t.post_id);
            }
        }
        return ids;
    }

    private static void clickPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPostOfTwoPhotosWithAPlaceAndATopicIsUploadedAndListed() throws Exception {
        signIn();
        String me = AccountManager.getInstance().getUserCKID();
        PostsTestSupport.photoAlbum(photo("IMG_0001.jpg", 37.5797, 126.9770), photo("IMG_0002.jpg", 37.5798, 126.9771));

        // The region page's post button starts the post flow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostsForRegionActivity.startActivity(host, "test", "kr", "shouer", "", "");
        Intent regionIntent = next(host);
        PostsForRegionActivity region = open(PostsForRegionActivity.class, regionIntent);
        region.findViewById(R.id.pushPostBnt).performClick();
        idle();

        // Pick both photos of the album.
        PostSelectAssetActivity select = open(PostSelectAssetActivity.class, next(region));
        View ok = select.findViewById(R.id.tvOk);
        if (ok.isShown()) ok.performClick();
        RecyclerView grid = select.findViewById(R.id.gridview);
        waitUntil("album photos", () -> views(grid, View.class).stream().filter(v -> v.getId() == R.id.tvSelectBtn).count() == 2);
        for (View button : views(grid, View.class)) {
            if (button.getId() == R.id.tvSelectBtn) button.performClick();
        }
        select.findViewById(R.id.buttonTitleRight).performClick();
        idle();

        // A place for each photo, from the places recommended near where it was taken.
        PostPoiBindingActivity binding = open(PostPoiBindingActivity.class, next(select));
        for (int photo = 0; photo < 2; photo++) {
            bindTheRecommendedPlace(binding);
            binding.findViewById(R.id.buttonTitleRight).performClick();
            idle();
        }

        // Text and a topic, then publish.
        PostEditDescActivity edit = open(PostEditDescActivity.class, next(binding));
        ((EditText) edit.findViewById(R.id.etInput)).setText("两张景福宫的照片");
        edit.findViewById(R.id.topicsContainer).performClick();
        idle();
        Intent topicIntent = next(edit);
        PostSearchTopicActivity topics = open(PostSearchTopicActivity.class, topicIntent);
        waitUntil("hot topics", () -> text(topics.getWindow().getDecorView(), "韩服体验") != null);
        tap(text(topics.getWindow().getDecorView(), "韩服体验"));
        idle();
        topics.findViewById(R.id.titleRightBtn).performClick();
        idle();
        shadowOf(edit).receiveResult(topicIntent, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        idle();
        edit.findViewById(R.id.buttonTitleRight).performClick();
        idle();
        clickPositive();

        waitUntil("post uploaded", () -> PostDraftManager.getInstance().getPostDraft() == null);
        JSONObject mine = get(AppConstants.URL_POST_LIST_FOR_USER + "?userid=" + me + "&page=1");
        assertEquals(1, mine.getJSONArray("posts").size());
        PostEntity post = mine.getJSONArray("posts").getJSONObject(0).toJavaObject(PostEntity.class);
        assertEquals("两张景福宫的照片", post.desc);
        assertEquals(2, post.assets.size());
        assertEquals("p_sh_001", post.bind_loc.brief_poi.id);
        assertTrue(post.topics.contains("韩服体验"));

        // Listed under its region, topic, place and user.
        Activity byRegion = open(PostsForRegionActivity.class, regionIntent);
        waitUntil("region list", () -> listedPosts(byRegion).contains(post.post_id));
        PostsForTopicActivity.startActivity(byRegion, "", "韩服体验");
        Activity byTopic = open(PostsForTopicActivity.class, next(byRegion));
        waitUntil("topic list", () -> listedPosts(byTopic).contains(post.post_id));
        PostsForPoiActivity.startActivity(byRegion, "test", "kr", "shouer", "p_sh_001", "", "");
        Activity byPlace = open(PostsForPoiActivity.class, next(byRegion));
        waitUntil("place list", () -> listedPosts(byPlace).contains(post.post_id));
        PostsForUserActivity.StartActivity(byRegion, post.uploader);
        Activity byUser = open(PostsForUserActivity.class, next(byRegion));
        waitUntil("user list", () -> listedPosts(byUser).contains(post.post_id));
    }

    /** Clicks the option of the shown bottom sheet that has the given text. */
    private static void chooseOption(String option) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a bottom sheet", dialog instanceof BottomDialog);
        View view = text(dialog.getWindow().getDecorView(), option);
        assertNotNull("option " + option, view);
        view.performClick();
        idle();
    }

    /** Binds the selected photo to 景福宫, from the places recommended near where it was taken. */
    private static void bindTheRecommendedPlace(PostPoiBindingActivity binding) throws Exception {
        View recommends = binding.findViewById(R.id.postPoiBindingRecommendsView);
        waitUntil("recommended places", () -> text(recommends, "景福宫") != null);
        tap(text(recommends, "景福宫"));
        idle();
        binding.findViewById(R.id.tvBindPoiConfirmed).performClick();
        idle();
    }

    /** Goes from the region page's post button to the place step with both album photos picked. */
    private static PostPoiBindingActivity pickTwoPhotos(PostsForRegionActivity region) throws Exception {
        region.findViewById(R.id.pushPostBnt).performClick();
        idle();
        PostSelectAssetActivity select = open(PostSelectAssetActivity.class, next(region));
        View ok = select.findViewById(R.id.tvOk);
        if (ok.isShown()) ok.performClick();
        RecyclerView grid = select.findViewById(R.id.gridview);
        waitUntil("album photos", () -> views(grid, View.class).stream().filter(v -> v.getId() == R.id.tvSelectBtn).count() == 2);
        for (View button : views(grid, View.class)) {
            if (button.getId() == R.id.tvSelectBtn) button.performClick();
        }
        select.findViewById(R.id.buttonTitleRight).performClick();
        idle();
        return open(PostPoiBindingActivity.class, next(select));
    }

    @Test
    public void aDraftLeftHalfWayIsOfferedAgain() throws Exception {
        File first = photo("IMG_0101.jpg", 37.5797, 126.9770);
        File second = photo("IMG_0102.jpg", 37.5798, 126.9771);
        PostsTestSupport.photoAlbum(first, second);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostsForRegionActivity.startActivity(host, "test", "kr", "shouer", "", "");
        PostsForRegionActivity region = open(PostsForRegionActivity.class, next(host));

        PostPoiBindingActivity binding = pickTwoPhotos(region);
        binding.onBackPressed();
        chooseOption(binding.getString(R.string.album_draft_save_dialog_posBtnNameId));
        assertTrue(binding.isFinishing());

        // The post button now offers the saved draft; resuming goes back to the place step with it.
        region.findViewById(R.id.pushPostBnt).performClick();
        idle();
        chooseOption(region.getString(R.string.album_start_draft_remind_dialog_posBtnNameId));
        PostPoiBindingActivity resumed = open(PostPoiBindingActivity.class, next(region));
        assertEquals(2, PostDraftManager.getInstance().getPostDraft().assets.size());
        assertEquals(first.getAbsolutePath(), PostDraftManager.getInstance().getPostDraft().assets.get(0).asset_local_path);
        assertFalse(resumed.isFinishing());
    }

    /** The place step for two album photos taken in Seoul, named by the prefix, from the region page. */
    private static PostPoiBindingActivity placeStepWithTwoPhotos(String prefix) throws Exception {
        PostsTestSupport.photoAlbum(photo(prefix + "1.jpg", 37.5797, 126.9770), photo(prefix + "2.jpg", 37.5798, 126.9771));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostsForRegionActivity.startActivity(host, "test", "kr", "shouer", "", "");
        return pickTwoPhotos(open(PostsForRegionActivity.class, next(host)));
    }

    /** The place step's search lists the cities to search in; a picked one fills the city box. */
    @Test
    public void thePlaceSearchListsTheCitiesToPickFrom() throws Exception {
        PostPoiBindingActivity binding = placeStepWithTwoPhotos("IMG_020");
        binding.findViewById(R.id.searchBoxContainer).performClick();
        idle();
        View cities = binding.findViewById(R.id.cityAreaSlideLayout);
        // the city box opens the list of cities
        com.garmetro.map.activity.StartTestSupport.tap(binding.findViewById(R.id.etCitySearch));
        waitUntil("the cities", () -> text(cities, "釜山") != null);
        tap(text(cities, "釜山"));
        assertEquals("釜山", ((EditText) binding.findViewById(R.id.etCitySearch)).getText().toString());
    }

    /** The place step with the first photo bound to 景福宫 in Seoul and the search's city list open. */
    private static PostPoiBindingActivity firstPhotoAtAPlaceWithTheCitiesOpen() throws Exception {
        PostPoiBindingActivity binding = placeStepWithTwoPhotos("IMG_030");
        bindTheRecommendedPlace(binding);
        binding.findViewById(R.id.searchBoxContainer).performClick();
        idle();
        com.garmetro.map.activity.StartTestSupport.tap(binding.findViewById(R.id.locationSearchView).findViewById(R.id.etCitySearch));
        return binding;
    }

    /** A city picked in the search for a photo that has a place replaces the place's city. */
    @Test
    public void aCityPickedForAPhotoWithAPlaceReplacesThePlacesCity() throws Exception {
        PostPoiBindingActivity binding = firstPhotoAtAPlaceWithTheCitiesOpen();
        View search = binding.findViewById(R.id.locationSearchView);
        waitUntil("the cities", () -> text(search, "釜山") != null);
        tap(text(search, "釜山"));
        search.findViewById(R.id.buttonTitleRight).performClick();
        idle();

        com.garmetro.map.entity.posts.BindLocEntity place = PostDraftManager.getInstance().getPostDraft().assets.get(0).bind_loc;
        assertNull(place.brief_poi);
        assertEquals("fushan", place.citycode);
        assertEquals("kr", place.areacode);
    }

    /** Removing the region of a photo with a place leaves it without one, and it can be shown again. */
    @Test
    public void aPhotoWhosePlaceAndRegionAreRemovedCanBeShownAgain() throws Exception {
        PostPoiBindingActivity binding = firstPhotoAtAPlaceWithTheCitiesOpen();
        View search = binding.findViewById(R.id.locationSearchView);
        tap(search.findViewById(R.id.regionSearchRemoveLocation));
        idle();
        assertNull(PostDraftManager.getInstance().getPostDraft().assets.get(0).bind_loc);

        binding.findViewById(R.id.buttonTitleRight).performClick();
        idle();
        tap(views(binding.findViewById(R.id.assetsListView), View.class).stream().filter(v -> v.getId() == R.id.rootView).findFirst().get());
        idle();
        assertEquals("1/2", ((android.widget.TextView) binding.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** The first post row cell shown by the activity's list. */
    private static com.garmetro.map.view.post.PostSingleRowListCellView cell(Activity activity) {
        List<com.garmetro.map.view.post.PostSingleRowListCellView> cells =
                views(activity.getWindow().getDecorView(), com.garmetro.map.view.post.PostSingleRowListCellView.class);
        return cells.isEmpty() ? null : cells.get(0);
    }

    private static PostEntity listed(Activity list, String postId) {
        for (SurfPostListView view : views(list.getWindow().getDecorView(), SurfPostListView.class)) {
            RecyclerView grid = view.findViewById(R.id.gridview);
            for (Object item : ((BaseQuickAdapter) grid.getAdapter()).getData()) {
                PostSectionEntity section = (PostSectionEntity) item;
                if (!section.isHeader && section.t.post_id.equals(postId)) return section.t;
            }
        }
        return null;
    }

    private ActivityController<Activity> host;

    @After
    public void tearDown() {
        if (host != null) host.destroy();
    }

    private static PostsResultEntity page(String[] postIds, String... extraIds) {
        PostsResultEntity page = new PostsResultEntity();
        page.posts = new ArrayList<>();
        for (String id : postIds) {
            PostEntity post = new PostEntity();
            post.post_id = id;
            page.posts.add(post);
        }
        page.extra_posts = new ArrayList<>();
        for (String id : extraIds) {
            PostEntity post = new PostEntity();
            post.post_id = id;
            page.extra_posts.add(post);
        }
        return page;
    }

    @Test
    public void aListRefreshedAfterItShowedMorePostsShowsJustTheNewFirstPage() {
        host = Robolectric.buildActivity(Activity.class).setup();
        SurfPostListView list = new SurfPostListView(host.get());
        list.addData(page(new String[] {"p1", "p2"}, "x1"));
        list.clearAll();
        list.addData(page(new String[] {"p3"}));
        List<?> shown = ((BaseQuickAdapter) ((RecyclerView) list.findViewById(R.id.gridview)).getAdapter()).getData();
        assertEquals(1, shown.size());
        assertEquals("p3", ((PostSectionEntity) shown.get(0)).t.post_id);
    }

    @Test
    public void theViewedHistoryTabOpensBeforeAnyPlacesAreRecommended() {
        host = Robolectric.buildActivity(Activity.class).setup();
        com.garmetro.map.view.post.PostPoiBindingRecommendsView recommends =
                new com.garmetro.map.view.post.PostPoiBindingRecommendsView(host.get());
        host.get().setContentView(recommends);
        idle();
        tap(text(recommends, "浏览历史"));
        idle();
        assertNotNull("the viewed-history tab's empty text", text(recommends, "暂无浏览历史"));
    }

    @Test
    public void likingEditingAndDeletingAPostChangeWhatTheListsShow() throws Exception {
        signIn();
        String me = AccountManager.getInstance().getUserCKID();
        // A post of mine at Haeundae, uploaded the way the post flow uploads it.
        File photo = photo("IMG_0201.jpg", 35.1587, 129.1604);
        PostDraftManager drafts = PostDraftManager.getInstance();
        drafts.initPostDraftEntity();
        drafts.getPostDraft().resetSelectedAssetsPath(new ArrayList<>(java.util.Collections.singletonList(photo.getAbsolutePath())));
        drafts.initSelectAssets();
        drafts.getPostDraft().desc = "海云台";
        com.garmetro.map.entity.posts.BindLocEntity place = new com.garmetro.map.entity.posts.BindLocEntity();
        place.citycode = "fushan";
        place.areacode = "kr";
        drafts.getPostDraft().bind_loc = place;
        final com.garmetro.map.network.CKHTTPJsonResponse[] uploaded = {null};
        drafts.setPostUploadCallBack(new com.garmetro.map.network.api.PostUploadTask.UploadListener() {
            @Override
            public void onPostUploadSuccess(com.garmetro.map.network.CKHTTPJsonResponse response) {
                uploaded[0] = response;
            }

            @Override
            public void onPostUploadFailure(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onPostUploadProgressChange(int progress) {
            }
        });
        drafts.startPostUpload();
        waitUntil("upload", () -> uploaded[0] != null);
        PostEntity post = JSON.toJavaObject(uploaded[0].data.getJSONObject("post"), PostEntity.class);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostsForRegionActivity.startActivity(host, "test", "kr", "fushan", "", "");
        Intent busanIntent = next(host);

        // Like it on its own page: the busan list then shows one like.
        PostsForSingleOneActivity.startActivity(host, post, false);
        PostsForSingleOneActivity page = open(PostsForSingleOneActivity.class, next(host));
        waitUntil("post shown", () -> cell(page) != null);
        cell(page).findViewById(R.id.likeIcon).performClick();
        waitUntil("liked", () -> get(AppConstants.URL_GET_POST + "?post_id=" + post.post_id)
                .getJSONObject("post").getJSONArray("liked_user_ids").contains(me));
        Activity busan = open(PostsForRegionActivity.class, busanIntent);
        waitUntil("liked in the list", () -> listed(busan, post.post_id) != null && listed(busan, post.post_id).liked_count == 1);

        // Re-edit the text through the post's menu.
        cell(page).findViewById(R.id.taMore).performClick();
        idle();
        chooseOption(page.getString(R.string.re_edit));
        clickPositive();
        PostReEditActivity reEdit = open(PostReEditActivity.class, next(page));
        ((EditText) reEdit.findViewById(R.id.etInput)).setText("海云台的海很蓝");
        reEdit.findViewById(R.id.buttonTitleRight).performClick();
        idle();
        clickPositive();
        waitUntil("edited", () -> "海云台的海很蓝".equals(get(AppConstants.URL_GET_POST + "?post_id=" + post.post_id)
                .getJSONObject("post").getString("desc")));
        Activity busanAgain = open(PostsForRegionActivity.class, busanIntent);
        waitUntil("edited in the list", () -> listed(busanAgain, post.post_id) != null
                && "海云台的海很蓝".equals(listed(busanAgain, post.post_id).desc));

        // Delete it: the list no longer has it.
        cell(page).findViewById(R.id.taMore).performClick();
        idle();
        chooseOption("删除帖子");
        clickPositive();
        waitUntil("deleted", () -> page.isFinishing());
        Activity busanLast = open(PostsForRegionActivity.class, busanIntent);
        waitUntil("list loaded", () -> !listedPosts(busanLast).isEmpty());
        assertFalse(listedPosts(busanLast).contains(post.post_id));
    }
}
