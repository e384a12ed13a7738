/*
 * Drives the menu screens through the Headless helpers, as a player would. Each test starts a game
 * with the "cat3" preferences cleared, shows a screen, and taps labels, points or keys. It then
 * checks the screen that follows or the Data values the tap changed. The at helper waits for a
 * screen class, and d reads the game's current Data. The tests cover navigation and back keys,
 * shop rentals and purchases, the daily gift, missions, achievements, the keyboard slide, the
 * season pass and settings.
 */
package com.melvevio.supercat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.net.Session;
import com.melvevio.supercat.screens.*;
import org.junit.Before;
import org.junit.Test;

import static com.melvevio.supercat.Headless.*;
import static org.junit.Assert.*;

/** The menu's screens, through the real game and its screens, tapped as a player would. */
public class ScreensTest {

    /**
     * Reads SuperCat.data anew on each call, so it follows whichever Data instance the game holds
     * at that moment.
     */
    private static final Data d() { return SuperCat.data; }

    /**
     * Clearing the preferences gives every test an empty save, so the coin sums asserted below
     * start from nothing.
     */
    @Before
    public void freshSave() {
        game();
        run(() -> Gdx.app.getPreferences("cat3").clear());
    }

    /**
     * Waits, within Headless.waitFor's limit of 10, until the shown screen is an instance of the
     * class; isInstance lets subclasses match too.
     */
    private static void at(Class<?> screen) {
        waitFor(() -> screen.isInstance(Headless.screen()), 10);
    }

    @Test
    public void everyMenuButtonOpensItsScreenAndBackReturns() {
        // Paired by index with screens: button i on Intro must open screens[i], so keep both
        // arrays the same length and order.
        String[] buttons = {"PLAY", "RACE", "SHOP", "DAILY GIFT", "MISSIONS", "ACHIEVEMENTS",
                "SEASON PASS", "SCORES", "PROFILE", "SETTINGS", "INBOX"};
        Class<?>[] screens = {LevelList.class, LobbyScreen.class, ShopScreen.class, DailyScreen.class,
                MissionScreen.class, AchievementScreen.class, PassScreen.class, ScoresScreen.class,
                ProfileScreen.class, SettingsScreen.class, InboxScreen.class};
        // Each round starts from a newly shown Intro; Escape must then bring back an Intro before
        // the next button is tried.
        for (int i = 0; i < buttons.length; i++) {
            show(new Intro());
            tap(buttons[i]);
            at(screens[i]);
            key(Input.Keys.ESCAPE);
            at(Intro.class);
        }

        // Screens opened from another one go back to it.
        show(new ShopScreen());
        tap("Free Daily Gift");
        at(DailyScreen.class);
        key(Input.Keys.ESCAPE);
        at(ShopScreen.class);
        // For these buttons the test only requires that ProfileScreen is left, not which screen
        // follows; Escape must then return to ProfileScreen.
        for (String b : new String[]{"FRIENDS", "INBOX", "BLOCKED"}) {
            show(new ProfileScreen());
            tap(b);
            waitFor(() -> !(Headless.screen() instanceof ProfileScreen), 10);
            key(Input.Keys.ESCAPE);
            at(ProfileScreen.class);
        }
        show(new LevelList());
        // A fixed point on LevelList that must open the pass screen; moving that control in
        // LevelList's layout breaks this step.
        tapAt(459, 142);
        at(PassScreen.class);
        key(Input.Keys.ESCAPE);
        at(LevelList.class);

        // A screen that is gone is not heard any more.
        Intro old = show(new Intro());
        Actor play = label("PLAY");
        show(new ShopScreen());
        run(() -> {
            InputEvent e = new InputEvent();
            e.setStage(old.getStage());
            // Adding 5 places the touch inside the label's bounds rather than on its corner.
            e.setStageX(play.getX() + 5);
            e.setStageY(play.getY() + 5);
            e.setType(InputEvent.Type.touchDown);
            play.fire(e);
            e.setType(InputEvent.Type.touchUp);
            play.fire(e);
        });
        assertTrue(Headless.screen() instanceof ShopScreen);

        show(new Intro());
        tap("CREDITS");
        assertTrue(get(ScreensTest::hasCredits));
        // A tap near the corner, outside the credits, must close them.
        tapAt(10, 10);
        assertFalse(get(ScreensTest::hasCredits));
    }

    /**
     * Searches one level deep only: a CreditScreen counts when it is a direct child of a top-level
     * Group on the stage, not when it sits deeper or at the top level.
     */
    private static boolean hasCredits() {
        for (Actor a : Headless.screen().getStage().getActors())
            if (a instanceof com.badlogic.gdx.scenes.scene2d.Group)
                for (Actor c : ((com.badlogic.gdx.scenes.scene2d.Group) a).getChildren())
                    if (c instanceof CreditScreen) return true;
        return false;
    }

    @Test
    public void shopRentsAndSelectsASkinAndSaysWhenCoinsAreShort() {
        // The rent price comes from Skins, so the expected balance of 100 - price follows any
        // change to that price.
        run(() -> d().addCoins(100));
        show(new ShopScreen());
        Skins.Skin bunny = Skins.get("bunny");
        int price = Skins.rentPrice(bunny);
        // Tapping the price label opens the skin's menu, and "Rent 14 days" then rents it.
        tap(String.valueOf(price));
        tap("Rent 14 days");
        assertEquals(100 - price, (int) get(() -> d().getCoins()));
        assertEquals("bunny", get(() -> d().getSkin()));
        // The menu stays above the rebuilt shop, and a tap outside it closes it.
        assertTrue(get(() -> {
            Actor menu = label("yours for 14 days").getParent();
            return menu.getZIndex() == menu.getParent().getChildren().size - 1;
        }));
        tapAt(20, 20);
        assertNull(label("yours for 14 days"));
        Skins.Skin hog = Skins.get("hedgehog");
        tap(String.valueOf(Skins.rentPrice(hog)));
        tap("Rent 14 days");
        // The shortfall is hedgehog's price minus the coins left after the bunny rental; for
        // example, prices of 60 and 150 leave 40 coins and give "Need 110 more coins".
        assertNotNull(label("Need " + (Skins.rentPrice(hog) - (100 - price)) + " more coins"));
        assertFalse(get(() -> d().ownsSkin("hedgehog")));
    }

    @Test
    public void shopSellsPowerUpsAndDecorationsForCoins() {
        // 450 coins: the magnet at 20 leaves 430, the crown at 400 leaves 30, and the 700 item is
        // then short by 670.
        run(() -> d().addCoins(450));
        show(new ShopScreen());
        tap("Power-ups");
        tap("20");
        assertEquals(1, (int) get(() -> d().itemCount("magnet")));
        assertEquals(430, (int) get(() -> d().getCoins()));

        tap("Decorations");
        tap("400");
        assertEquals("crown", get(() -> d().getDecor()));
        assertEquals(30, (int) get(() -> d().getCoins()));
        assertNotNull(label("WORN"));
        tap("700");
        assertNotNull(label("Need 670 more coins"));
    }

    @Test
    public void dailyGiftClaimsOnceADayAndShowsWhatAClaimPays() {
        show(new DailyScreen());
        tap("CLAIM");
        // Starting from an empty save, a first claim pays 3 coins and the CLAIM button goes away.
        assertEquals(3, (int) get(() -> d().getCoins()));
        assertNotNull(label("You got 3 coins!"));
        assertNull(label("CLAIM"));

        // After a missed day the series starts again at day 1, and the screen says so.
        run(() -> {
            // Writes daily_day and daily_streak straight into the "cat3" store, through a
            // DataManager given this encryptor.
            com.melvevio.DataManager m = new com.melvevio.DataManager("cat3", false);
            m.setEncryptor((v, t) -> com.melvevio.DataManager.md5(String.valueOf(v * 2 + t - 11233)));
            // currentTimeMillis / 86400000 counts whole days since the epoch; three days back
            // makes the last claim older than yesterday, so a day was missed.
            m.saveInt("daily_day", (int) (System.currentTimeMillis() / 86400000L) - 3);
            m.saveInt("daily_streak", 6);
        });
        show(new DailyScreen());
        tap("CLAIM");
        assertNotNull(label("You got 3 coins!"));
        // The streak drops from the stored 6 back to 1, and the claim pays the day-1 amount of 3
        // again.
        assertEquals(1, (int) get(() -> d().getStreak()));
    }

    @Test
    public void missionsAndAchievementsPayTheirCoinsOnce() {
        run(() -> {
            // Gives today's first mission progress of 100, so its reward button is shown, as the
            // tap below expects.
            d().addMission(Data.MISSION_ID[d().todayMissions()[0]], 100);
            d().setProgress(2);
        });
        show(new MissionScreen());
        Actor status = label("New missions every day");
        // The status label must be centred horizontally on the screen, within 1 unit.
        assertEquals(get(() -> Headless.screen().getWidth()) / 2, status.getX() + status.getWidth() / 2, 1);
        // The reward is looked up by the same mission index, so the expected coins follow the
        // reward table.
        int reward = Data.MISSION_REWARD[get(() -> d().todayMissions()[0])];
        tap("+" + reward + " coins");
        assertEquals(reward, (int) get(() -> d().getCoins()));
        assertNotNull(label("TAKEN"));

        show(new AchievementScreen());
        // The label text has two spaces and is matched exactly; claiming it adds 3 coins on top of
        // the mission reward.
        tap("TAP  +3");
        assertEquals(reward + 3, (int) get(() -> d().getCoins()));
        assertNotNull(label("CLAIMED"));
    }

    @Test
    public void aFocusedFieldSlidesTheScreenAboveTheKeyboardWhileAnotherFieldRests() {
        StageGame s = show(new SettingsScreen());
        float y = get(() -> {
            // Two fields sit at y 200 and y 400, and only the lower one is focused; 120 steps of
            // 1/60 s run two seconds of stage time, so the slide can finish before the root's y is
            // read.
            WildField low = new WildField("low", 300, 52, 0, 10, null), high = new WildField("high", 300, 52, 0, 10, null);
            low.setPosition(100, 200);
            high.setPosition(100, 400);
            s.getStage().addActor(low);
            s.getStage().addActor(high);
            low.focus();
            for (int i = 0; i < 120; i++) s.getStage().act(1 / 60f);
            float slid = s.getStage().getRoot().getY();
            low.remove();
            high.remove();
            return slid;
        });
        // The keyboard covers 68 % of the 720 high screen; the field's bottom rests on it.
        assertEquals(0.68f * 720 - 200, y, 1);
    }

    @Test
    public void passClaimsATierAndTheProfileWearsItsCosmetic() {
        // Granting the season_pass_1 entitlement is what lets the pass screen offer a CLAIM.
        run(() -> d().setEntitlement("season_pass_1", true));
        show(new PassScreen());
        tap("CLAIM");
        assertTrue(get(() -> d().ownsCosmetic("badge_season")));

        show(new ProfileScreen());
        // Tapping Badge must put the claimed cosmetic into the cos_badge slot.
        tap("Badge");
        assertEquals("badge_season", get(() -> d().getEquipped("cos_badge")));
    }

    @Test
    public void settingsSwitchControlsMusicAndSoundAndLogOut() {
        show(new SettingsScreen());
        // Each toggle must change both the saved setting in Data and the media player's mute
        // state.
        tap("USE THIS");
        assertEquals(Data.CTRL_ARROWS, (int) get(() -> d().getControlStyle()));
        tap("Music");
        assertFalse(get(() -> d().isMusicOn()));
        assertTrue(get(() -> SuperCat.media.isMusicMute()));
        tap("Sound effects");
        assertFalse(get(() -> d().isSoundOn()));
        assertTrue(get(() -> SuperCat.media.isSoundMute()));
        tap("Test notification");

        // Saves a token, so LOG OUT has a session to end; the screen must then go to AuthScreen
        // and the session must report logged out.
        run(() -> { Session.token = "t"; Session.save(); });
        tap("LOG OUT");
        at(AuthScreen.class);
        assertFalse(get(Session::loggedIn));
    }
}
