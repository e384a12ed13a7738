/*
 * A two-player race lobby: it connects through Lobby, polls the open-room list, and switches
 * between a room-list view and an in-room view. Every redraw goes through build(), which removes
 * the actors tracked in body and chatRows and then lays out the current view. Lobby listener
 * callbacks update the shared fields (rooms, players, chat, searching, iAmReady) and rebuild. The
 * room view shows two player cards, a chat panel that update() moves above the on-screen keyboard,
 * mic and deafen toggles, and a ready toggle. onStart schedules a delay whose name carries the
 * level, and onDelayCall turns it into call(ON_START, level).
 */
package com.melvevio.supercat.screens;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvevio.games.StageGame;
import com.melvevio.supercat.Countries;
import com.melvevio.supercat.EmojiText;
import com.melvevio.supercat.PlayerMenu;
import com.melvevio.supercat.SuperCat;
import com.melvevio.supercat.TextInput;
import com.melvevio.supercat.VoiceChat;
import com.melvevio.supercat.WildField;
import com.melvevio.supercat.WildPrompt;
import com.melvevio.supercat.WildUI;
import com.melvevio.supercat.net.Lobby;
import com.melvevio.supercat.net.Session;

import java.util.ArrayList;

/**
 * Screen and Lobby listener in one; the in-race callbacks at the bottom are implemented empty
 * because only lobby events matter here.
 */
public class LobbyScreen extends StageGame implements Lobby.Listener {

    /**
     * Codes passed to call(); ON_START also carries the level to race.
     */
    public static final int ON_BACK=1, ON_START=2;

    /**
     * Values of view: LIST shows open rooms, ROOM shows the joined room; page indexes four-room
     * pages of the list.
     */
    private static final int LIST=0, ROOM=1;
    private int view=LIST, page=0;

    /**
     * Every actor build() adds for the current view goes here so the next build() can remove it;
     * chat rows live apart so drawChat() can redraw only them.
     */
    private final ArrayList<Actor> body=new ArrayList<>();
    private final ArrayList<Actor> chatRows=new ArrayList<>();
    /**
     * Each entry is {nick, avatar key, text}; onChat keeps only the 30 newest.
     */
    private final ArrayList<String[]> chat=new ArrayList<>();
    private WildField chatInput;
    private Image chatPanel;
    private Image micBtn, earBtn;
    private Label chatTitle;
    /** CHAT panel geometry (y of the bottom edge) */
    private float chX, chY, chW, chH;
    /** where the panel sits by default (no keyboard) */
    private float chBaseY, chBaseH, chTop=38;
    /**
     * chatKb is the keyboard state layoutChat last applied and chFrac the keyboard fraction it
     * used; update() compares against both to decide when to re-layout.
     */
    private boolean chatKb=false;
    private float chFrac=0;

    private Label status;
    /**
     * pulse counts seconds toward the 20 s ping, refresh toward the 4 s room poll in the list
     * view.
     */
    private float boxLeft,boxBottom, pulse,refresh;

    private ArrayList<Lobby.PlayerInfo> players=new ArrayList<>();
    private ArrayList<Lobby.RoomInfo> rooms=new ArrayList<>();
    private String code="", roomName="";
    private boolean locked;
    /**
     * Local ready flag: toggled by START, overwritten from the room data in onRoom, cleared in
     * onClosed.
     */
    private boolean iAmReady;
    private boolean searching;
    /**
     * queueSize comes from onMatching and is shown on the CANCEL button while searching.
     */
    private int queueSize, onlineCount;
    /**
     * Set by onClosed and cleared once askRooms finds a live connection; it switches the
     * empty-list message.
     */
    private boolean connLost;
    /** a friend's room, joined from the first room list ("" none) */
    private String joinCode="";

    public LobbyScreen(){}
    /**
     * A non-empty code is looked for in the first room list that arrives and joined automatically.
     */
    public LobbyScreen(String joinCode){this.joinCode=joinCode;}

    /**
     * Appends "s" unless n is 1, e.g. plural(1,"player") gives "1 player" and plural(3,"open
     * room") gives "3 open rooms".
     */
    private static String plural(int n,String w){return n+" "+w+(n==1?"":"s");}

    /**
     * Background, title, status and back button are added without going into body, so they survive
     * every build().
     */
    @Override protected void create(){
        boxLeft=WildUI.boxX(getWidth()); boxBottom=WildUI.boxY(getHeight());
        Image bg=WildUI.background(getWidth(),getHeight(),"images/ui/bg_lobby.jpg");
        if(bg!=null) addBackground(bg,false,false);

        Image title=WildUI.image("images/ui/title_lobby.png",300,66.666664f);
        if(title!=null){addChild(title);
            title.setPosition(boxLeft+(WildUI.BW-title.getWidth())/2f, boxBottom+WildUI.BH-title.getHeight()+4);}

        status=WildUI.label("Connecting...", SuperCat.fontOut, WildUI.CREAM);
        addChild(status);

        Group back=WildUI.backButton(new Runnable(){ public void run(){
            // Same logic as ESC/BACK in keyDown: inside a room it leaves to the list and
            // refreshes, on the list it closes the lobby and exits.
            if(view==ROOM){Lobby.leave(); view=LIST; build(); askRooms();}
            else{Lobby.close(); call(ON_BACK);}} });
        back.setPosition(boxLeft+10,boxBottom+WildUI.BH-60);
        addChild(back);

        // The listener is registered before connect() so the connection's callbacks reach this
        // screen.
        Lobby.setListener(this);
        Lobby.connect();
        // First room request after 0.8 s; onDelayCall keeps retrying at that interval until Lobby
        // reports a connection.
        delayCall("ask",0.8f);
        build();
    }

    @Override protected void onDelayCall(String name){
        // Once connected, the "ask" chain ends here and update() takes over polling every 4 s.
        if("ask".equals(name)){ if(Lobby.connected) askRooms(); else delayCall("ask",0.8f); }
        else if(name!=null && name.startsWith("go")){
            // The delay name carries the level after the "go" prefix, so "go2" starts level 2; a
            // suffix that does not parse falls back to level 1.
            int level=1; try{level=Integer.parseInt(name.substring(2));}catch(Exception e){}
            call(ON_START,level);
        }
    }

    /**
     * Called while matchmaking runs; the rebuild relabels the FIND RACE button with the queue size
     * or restores it.
     */
    @Override public void onMatching(int queueSize){
        // a negative queue size means the search has ended
        if(queueSize<0){searching=false;this.queueSize=0;}
        else{searching=true;this.queueSize=queueSize;}
        build();
    }

    /**
     * Requests the list only on a live connection, and the reply comes back through onRooms;
     * otherwise it starts a reconnect and says so in the status line.
     */
    private void askRooms(){
        if(Lobby.connected){connLost=false;Lobby.askRooms();}
        else{Lobby.connect();say("Reconnecting...");}
    }

    /**
     * The label is shrunk to BW-320 first and then re-centred, because fit changes its width.
     */
    private void say(String text){
        WildUI.setText(status,text); WildUI.fit(status,WildUI.BW-320);
        status.setPosition(boxLeft+(WildUI.BW-status.getWidth())/2f, boxBottom+96);
    }

    // -------------------------------------------------------------
    private Group button(String text, float w, float h, String img, Color color, final Runnable go){
        // A nine-patch button with a centred label; INK text uses fontUI, any other colour
        // fontOut. It registers itself in body, so callers only position it.
        Group g=new Group(); g.setTransform(false); g.setSize(w,h);
        Image bg=WildUI.patchFile("images/ui/"+img+".png",16,w,h);
        if(bg!=null) g.addActor(bg);
        Label lbl=WildUI.label(text, color==WildUI.INK?SuperCat.fontUI:SuperCat.fontOut, color);
        // 34 px are kept free for the button's padding.
        WildUI.fit(lbl, w-34);
        lbl.setPosition((w-lbl.getWidth())/2f,(h-lbl.getHeight())/2f-1);
        g.addActor(lbl);
        g.addListener(new ClickListener(){public void clicked(InputEvent e,float x,float y){
            SuperCat.media.playSound("button.mp3"); go.run();}});
        addChild(g); body.add(g);
        return g;
    }

    /**
     * Opens a full-screen WildPrompt; ok receives the text the user entered.
     */
    private void ask(String title,String hint,int type, WildPrompt.Ok ok){
        addChild(new WildPrompt(getWidth(),getHeight(),title,hint,"",type,32,ok));
    }

    // =============================================================
    private void build(){
        // Clearing both lists before laying out stops actors from piling up across rebuilds.
        for(Actor a: body) removeChild(a);
        body.clear();
        for(Actor a: chatRows) removeChild(a);
        chatRows.clear();
        if(view==LIST) buildList(); else buildRoom();
    }

    /** lays out N bottom buttons in WildUI.BW, shrinking them if needed */
    private void bottomRow(String[] texts,float[] widths,String[] imgs,Color[] colors,Runnable[] actions){
        // Widths scale together to fit BW-44 while the 12 px gaps stay fixed. For a maxW of 600,
        // the three buttons of 250+270+150=670 plus 24 of gaps give 694, so
        // scale=(600-24)/670≈0.86 and the row is exactly 600 wide.
        float maxW=WildUI.BW-44;
        float gap=12, bh=52;
        float by=boxBottom+14;
        // include the gaps in the fit check, otherwise the row overflows
        float raw=0; for(float w:widths) raw+=w;
        float scale= (raw+gap*(widths.length-1))>maxW ? (maxW-gap*(widths.length-1))/raw : 1f;
        float total=0; for(float w:widths) total+=w*scale;
        total+=gap*(widths.length-1);
        // The row is centred inside the area that starts 22 px in from the box edge; with no
        // scaling the leftover space is split evenly on both sides.
        float x=boxLeft+22+(maxW-total)/2f;
        for(int i=0;i<texts.length;i++){
            float w=widths[i]*scale;
            Group b=button(texts[i],w,bh,imgs[i],colors[i],actions[i]);
            b.setPosition(x,by);
            x+=w+gap;
        }
    }

    private void buildList(){
        // subtitle
        Label sub=WildUI.label("Race an opponent to the finish - first there wins", SuperCat.fontOut, WildUI.CREAM);
        sub.setFontScale(0.5f); WildUI.fit(sub,WildUI.BW-60);
        sub.setPosition(boxLeft+(WildUI.BW-sub.getWidth())/2f, boxBottom+WildUI.BH-82);
        addChild(sub); body.add(sub);

        // Rows go down from top: row i has its bottom at top-(i+1)*68, so row 0 sits at top-68 and
        // row 3 at top-272.
        float top=boxBottom+WildUI.BH-104;
        float w=WildUI.BW-44, h=62, gap=6;
        float left=boxLeft+22;
        // Four rooms per page; start is the first index shown, e.g. page 1 starts at room 4.
        int perPage=4, start=page*perPage;

        // The placeholder takes the first row's slot and tells a lost connection apart from an
        // empty list.
        if(rooms.isEmpty()){
            Image p=WildUI.panel(w,62);
            if(p!=null){p.setPosition(left, top-62-gap); addChild(p); body.add(p);}
            Label t=WildUI.label(connLost?"Connection lost - tap REFRESH":"No open rooms - create one!", SuperCat.fontUI, WildUI.MUTED);
            t.setFontScale(0.8f); t.pack();
            t.setPosition(left+(w-t.getWidth())/2f, top-62+12); addChild(t); body.add(t);
        }

        // Stops at four rows or at the end of the list, whichever comes first, so the last page
        // may be short.
        for(int i=0;i<perPage && start+i<rooms.size();i++){
            final Lobby.RoomInfo r=rooms.get(start+i);
            float y=top-(i+1)*(h+gap);
            Image p=WildUI.panel(w,h);
            if(p!=null){p.setPosition(left,y); addChild(p); body.add(p);}

            Label nm=WildUI.label((r.locked?"[lock] ":"")+r.name, SuperCat.fontUI, WildUI.INK);
            nm.setFontScale(0.74f); WildUI.fit(nm,w*0.46f);
            nm.setPosition(left+16,y+h-30); addChild(nm); body.add(nm);
            Label wh=WildUI.label(r.who.length()>0?("with "+r.who):"empty", SuperCat.fontUI, WildUI.MUTED);
            wh.setFontScale(0.55f); WildUI.fit(wh,w*0.46f);
            wh.setPosition(left+16,y+8); addChild(wh); body.add(wh);

            Label num=WildUI.label(r.players+"/"+r.size, SuperCat.fontUI, WildUI.INK);
            num.setFontScale(0.76f); num.pack();
            num.setPosition(left+w-190,y+(h-num.getHeight())/2f); addChild(num); body.add(num);

            // Both the JOIN button and a tap anywhere on the row panel join the room; the panel
            // listener exists only if the panel image loaded.
            Group join=button("JOIN",120,40,"btn_green",WildUI.WHITE,new Runnable(){public void run(){
                doJoin(r);}});
            join.setPosition(left+w-136,y+11);
            if(p!=null) p.addListener(new ClickListener(){public void clicked(InputEvent e,float x,float y){
                doJoin(r);}});
        }

        // bottom row: CREATE + FIND RACE + REFRESH [+ NEXT]
        Runnable onCreate=new Runnable(){public void run(){doCreate();}};
        Runnable onRefresh=new Runnable(){public void run(){askRooms();}};
        // The action is chosen when build() runs, so the button keeps this behaviour until the
        // next rebuild, e.g. the one onMatching triggers.
        Runnable onFind=searching? new Runnable(){public void run(){
                Lobby.cancelMatch(); searching=false; say("Search cancelled"); build();}} :
            new Runnable(){public void run(){say("Searching for an opponent..."); Lobby.findMatch(SuperCat.data.getSkin(),Math.max(1,SuperCat.data.getProgress()));}};
        // While searching, the label shows the queue size, e.g. "CANCEL  (3)".
        String findTxt=searching? "CANCEL  ("+queueSize+")" : "FIND RACE";
        String findImg=searching? "btn_grey":"btn_green";

        // NEXT appears only with more than four rooms, and the three other buttons get narrower
        // widths to make room for it.
        if(rooms.size()>perPage){
            Runnable onNext=new Runnable(){public void run(){
                // Page count rounded up, e.g. 9 rooms give 3 pages and NEXT cycles 0, 1, 2, 0.
                int pages=(rooms.size()+perPage-1)/perPage;
                page=(page+1)%Math.max(1,pages); build();}};
            bottomRow(new String[]{"+ CREATE ROOM",findTxt,"REFRESH","NEXT"},
                new float[]{230,250,140,100},
                new String[]{"btn_gold",findImg,"btn_grey","btn_grey"},
                new Color[]{WildUI.INK,WildUI.WHITE,WildUI.WHITE,WildUI.WHITE},
                new Runnable[]{onCreate,onFind,onRefresh,onNext});
        }else{
            bottomRow(new String[]{"+ CREATE ROOM",findTxt,"REFRESH"},
                new float[]{250,270,150},
                new String[]{"btn_gold",findImg,"btn_grey"},
                new Color[]{WildUI.INK,WildUI.WHITE,WildUI.WHITE},
                new Runnable[]{onCreate,onFind,onRefresh});
        }
    }

    /**
     * Locked rooms first ask for a password, sent trimmed; open rooms join with an empty one. The
     * result arrives through onRoom.
     */
    private void doJoin(final Lobby.RoomInfo r){
        if(r.locked) ask("Room password", "This room is locked", TextInput.PASSWORD, new WildPrompt.Ok(){public void go(String text){
            Lobby.joinRoom(r.code,text.trim(),SuperCat.data.getSkin());}});
        else Lobby.joinRoom(r.code,"",SuperCat.data.getSkin());
    }

    /**
     * Two chained prompts: a blank or all-space name falls back to "<nick>'s room", then an
     * optional trimmed password.
     */
    private void doCreate(){
        ask("Room name", Session.nick+"'s room", TextInput.PLAIN, new WildPrompt.Ok(){public void go(String name){
            final String nm=name.trim().length()==0?Session.nick+"'s room":name.trim();
            ask("Password (optional)", "Leave empty for open room", TextInput.PASSWORD, new WildPrompt.Ok(){public void go(String pass){
                Lobby.createRoom(nm,pass.trim(),SuperCat.data.getSkin());}});
        }});
    }

    // -------------------------------------------------------------
    private void buildRoom(){
        // Vertical anchor for the room view; the player cards hang below it and the title sits 12
        // px above it.
        float top=boxBottom+WildUI.BH-88;
        // room title bar
        Group nm=EmojiText.build((locked?"[lock] ":"")+roomName+"  #"+code, SuperCat.fontOut, WildUI.CREAM, 0.8f, WildUI.BW-40);
        // The title shows the lock marker, the room name from setRoomMeta and the room code.
        nm.setPosition(boxLeft+(WildUI.BW-nm.getWidth())/2f, top+12);
        addChild(nm); body.add(nm);

        // two player boxes
        float boxW=168, boxH=200, gap=14;
        float left=boxLeft+22;
        // There are always two card slots, filled in the order players arrived; a missing player
        // leaves a null slot drawn as an empty card.
        for(int i=0;i<2;i++){
            final Lobby.PlayerInfo pl=i<players.size()? players.get(i) : null;
            // Cards are 182 px apart (168 wide plus a 14 px gap).
            float px=left+i*(boxW+gap), py=top-boxH;

            Image panel=WildUI.patchFile(pl!=null?"images/ui/card_player.png":"images/ui/card_empty.png",26,boxW,boxH);
            if(panel!=null){panel.setPosition(px,py); addChild(panel); body.add(panel);}

            // ready ring
            boolean rdy=pl!=null && pl.ready;
            // The ring turns green only for a present player who is ready.
            Image ring=WildUI.image(rdy?"images/ui/ring_green.png":"images/ui/ring_grey.png",92,92);
            if(ring!=null){ring.setPosition(px+38,py+boxH-92-12);
                addChild(ring); body.add(ring);}

            // avatar inside the ring, a silhouette when there is none
            Actor av=null;
            // Your own card uses myAvatar at a larger size, other players use portrait.
            if(pl!=null){
                if(pl.nick!=null && pl.nick.equals(Session.nick)) av=WildUI.myAvatar(pl.avatar,82.799995f);
                else av=WildUI.portrait(pl.avatar,60.72f);
            }
            // A silhouette, bunny on the left slot and fox on the right, also stands in when a
            // player is present but no avatar actor could be made.
            if(av==null) av=WildUI.image("images/ui/silh_"+(i==0?"bunny":"fox")+".png",53.359997f,57.96f);
            if(av!=null){av.setPosition(px+(boxW-av.getWidth())/2f,py+boxH-92-12+(92-av.getHeight())/2f);
                addChild(av); body.add(av);}

            Label nick=WildUI.label(pl!=null?pl.nick:"Waiting...", SuperCat.fontUI, pl!=null?WildUI.INK:WildUI.MUTED);
            nick.setFontScale(0.8f); nick.pack(); WildUI.fit(nick,150);
            nick.setPosition(px+(boxW-nick.getWidth())/2f, py+54); addChild(nick); body.add(nick);

            // The flag row shows only when the country resolves to a flag texture.
            TextureRegion flag=pl==null?null:Countries.flag(pl.country);
            if(flag!=null){
                Image fImg=new Image(new TextureRegionDrawable(flag)); fImg.setSize(26,26);
                Label cLbl=WildUI.label(Countries.shortOf(pl.country), SuperCat.fontUI, WildUI.MUTED);
                cLbl.setFontScale(0.5f); cLbl.pack();
                // The 26 px flag, a 5 px gap and the country label are centred together as one
                // unit.
                float fx=px+(boxW-(26+5+cLbl.getWidth()))/2f;
                fImg.setPosition(fx,py+26); cLbl.setPosition(fx+31,py+26+(26-cLbl.getHeight())/2f);
                addChild(fImg); body.add(fImg); addChild(cLbl); body.add(cLbl);
            }

            // ready status
            String st=pl==null?"Empty":(pl.ready?"Ready":"Not ready");
            // The status pill is green only when ready, with "Empty", "Ready" or "Not ready" over
            // it.
            Image stBg = rdy? WildUI.btnGreen(140,38) : WildUI.btnGrey(140,38);
            if(stBg!=null){stBg.setPosition(px+14,py+10); addChild(stBg); body.add(stBg);}
            Label stLbl=WildUI.label(st, SuperCat.fontOut, WildUI.WHITE);
            WildUI.fit(stLbl,boxW-46);
            stLbl.setPosition(px+(boxW-stLbl.getWidth())/2f, py+10+(38-stLbl.getHeight())/2f-1);
            addChild(stLbl); body.add(stLbl);
        }

        // CHAT panel right of the player boxes
        float ppx=left+(boxW+gap)*2+8, ppy=top-boxH, ppw=boxLeft+WildUI.BW-22-ppx, pph=boxH;
        // The chat panel fills the width from right of the two cards to 22 px before the box edge.
        // A null panel leaves chatPanel null, which turns layoutChat off.
        Image cp=WildUI.patchFile("images/ui/panel_chat.png",24,ppw,pph);
        if(cp!=null){cp.setPosition(ppx,ppy); addChild(cp); body.add(cp);}
        chatPanel=cp;

        // mic + deafen buttons at the top right
        float btnY=ppy+pph-42;
        // Mic and deafen icons sit 96 px in from the panel's right edge, 42 px below its top.
        buttons(ppx+ppw-96,btnY);

        // "CHAT" title, top left - hidden while the keyboard is shown
        Label ct=WildUI.label("CHAT", SuperCat.fontUI, new Color(0x2F7A32FF));
        ct.setFontScale(0.85f); ct.pack();
        ct.setPosition(ppx+16, ppy+pph-ct.getHeight()-8);
        addChild(ct); body.add(ct); chatTitle=ct;

        // base geometry - layoutChat restores these when the keyboard goes away
        chX=ppx; chY=ppy; chW=ppw; chH=pph; chBaseY=ppy; chBaseH=pph; chTop=38; chatKb=false;
        // Draws the log with the base geometry just set, before the field and START button are
        // added.
        drawChat();

        // chat input field below the panel
        final WildField[] fRef=new WildField[1];
        // fRef lets the submit callback reach the field, which is not yet assigned while it is
        // being built. Sending clears the box, sends only non-blank trimmed text and puts the
        // focus back so the keyboard stays up.
        chatInput=new WildField("Type a message...", ppw, 42, TextInput.PLAIN, 120, new WildField.Submit(){public void go(String t){
            String msg=t.trim(); fRef[0].setText("");
            if(msg.length()>0) Lobby.chat(msg);
            fRef[0].focus();}});
        fRef[0]=chatInput;
        // The field sits 6 px below the chat panel, 42 px high.
        chatInput.setPosition(ppx, ppy-42-6);
        chatInput.liftSelf(true);
        addChild(chatInput); body.add(chatInput);

        // START button under the boxes
        boolean ok=players.size()>=2;
        // START shows grey "WAITING..." once you are ready, otherwise blue "START GAME" with two
        // players, or grey "WAITING FOR PLAYER".
        Group go=new Group(); go.setTransform(false); go.setSize(350,58);
        Image gb = iAmReady? WildUI.btnGrey(350,58) : (ok? WildUI.btnBlue(350,58) : WildUI.btnGrey(350,58));
        if(gb!=null) go.addActor(gb);
        Label gl=WildUI.label(iAmReady? "WAITING..." : (ok? "START GAME" : "WAITING FOR PLAYER"), SuperCat.fontOut, WildUI.WHITE);
        WildUI.fit(gl,324); gl.setPosition((350-gl.getWidth())/2f,(58-gl.getHeight())/2f-1); go.addActor(gl);
        go.setPosition(boxLeft+22,ppy-66);
        go.addListener(new ClickListener(){public void clicked(InputEvent e,float x,float y){
            // Taps do nothing with fewer than two players; otherwise they flip the local ready
            // flag, send it and rebuild.
            if(players.size()<2) return;
            SuperCat.media.playSound("button.mp3");
            iAmReady=!iAmReady; Lobby.ready(iAmReady); build();}});
        addChild(go); body.add(go);
    }

    /**
     * Each icon reflects the voice state at build time, and every click rebuilds so the icon
     * follows the new state.
     */
    private void buttons(float x,float y){    
        if(!SuperCat.voice.available()) SuperCat.voice.isMicMuted();
        String img = SuperCat.voice.isMicMuted() ? "images/ui/mic_off.png" : "images/ui/mic_on.png";
        Image mic=WildUI.image(img,34,34);
        if(mic!=null){mic.setPosition(x,y);      

        mic.addListener(new ClickListener(){public void clicked(InputEvent e,float a,float b){
            SuperCat.media.playSound("button.mp3");

            // Without voice access the first tap asks for permission; on grant voice starts
            // unmuted, and the view rebuilds either way.
            if(!SuperCat.voice.available()) {
                SuperCat.voice.requestPermission(new VoiceChat.Callback(){public void done(boolean got){

                    if(got){Lobby.voiceStart();Lobby.micMuted(false);}
                    build();
                }});
                return;
            }

                // read the current state before toggling; unmuting also starts voice
                boolean mute=!SuperCat.voice.isMicMuted();
                Lobby.micMuted(mute);

                // mute is the new muted state; when it is false, the mic was just unmuted, so voice
                // is started.
                if(!mute) {Lobby.voiceStart();}

                build();}});

        addChild(mic);body.add(mic);micBtn=mic;}

        // The ear icon shows whether incoming voice is turned off.
        String imgE =SuperCat.voice.isDeaf()? "images/ui/voice_off.png" : "images/ui/voice_on.png";

        Image ear=WildUI.image(imgE,34,34);
        if(ear!=null){ear.setPosition(x+46,y);
            ear.addListener(new ClickListener(){public void clicked(InputEvent e,float a,float b){
                SuperCat.media.playSound("button.mp3");

                // Sends the opposite of the current deaf state, then redraws the icon.
                Lobby.deaf(!SuperCat.voice.isDeaf()); build();}});
            addChild(ear);body.add(ear);earBtn=ear;}
    }


    /** Moves the CHAT panel above the on-screen keyboard while it is shown,
     *  and restores the default layout when the keyboard goes away. */
    private void layoutChat(boolean kb){
        // Needs both the panel and the field; before buildRoom has run this does nothing.
        if(chatPanel==null || chatInput==null) return;
        if(kb){
            float kbf=SuperCat.textInput.keyboardFraction();
            // 0.63 of the screen is assumed when the platform reports no keyboard fraction.
            if(kbf<=0) kbf=0.63f;
            chFrac=kbf;
            // For a screen height of 720 and a fraction of 0.4, kTop=288, field=8+42+6=56, so
            // chY=344 and chH=720-4-344=372.
            float kTop=getHeight()*kbf;
            float field=8+chatInput.getHeight()+6; // field + fixed gap above keyboard
            chY=kTop+field;
            // The panel keeps at least 24 px of height even when the keyboard covers most of the
            // screen.
            chH=getHeight()-4-chY; if(chH<24) chH=24;
            chTop=8;                                  // no header - start rows at top
        }else{
            chY=chBaseY; chH=chBaseH; chTop=38;       // default (no keyboard)
        }
        chatPanel.setSize(chW,chH);
        chatPanel.setPosition(chX,chY);
        // Title and voice buttons hide while the keyboard is up, so chTop drops to 8 and rows
        // start at the panel top.
        if(chatTitle!=null) chatTitle.setVisible(!kb);
        if(micBtn!=null) micBtn.setVisible(!kb);
        if(earBtn!=null) earBtn.setVisible(!kb);
        drawChat();
    }

    /** chat log - newest at the bottom, fills whatever panel height is left */
    private void drawChat(){
        // Only the chat rows are rebuilt, so new messages and keyboard moves leave the rest of the
        // room view alone.
        for(Actor a: chatRows) removeChild(a);
        chatRows.clear();
        if(view!=ROOM) return;
        float lineH=44, pad=10;
        // Lines that fit below the header: with the default 200 px panel and chTop 38,
        // (200-38-2)/44 gives 3; with the 372 px keyboard panel and chTop 8 it gives 8.
        int maxLines=(int)((chH-chTop-2)/lineH); if(maxLines<1) maxLines=1;
        for(int i=0;i<maxLines;i++){
            // Shows the last maxLines messages, newest at the bottom: with 2 messages and 3 slots,
            // slot 0 maps to index -1 and stays empty.
            int idx=chat.size()-maxLines+i;
            if(idx<0) continue;
            final String[] m=chat.get(idx);
            // Row i counts down from the panel top minus the header, 44 px per row.
            float y=chY+chH-chTop-(i+1)*lineH;

            final Image av=WildUI.portrait(m[1],28);
            if(av!=null){av.setPosition(chX+pad,y+8); addChild(av); chatRows.add(av);}

            final String nick=m[0];
            Label n=WildUI.label(nick+":", SuperCat.fontUI, new Color(0x2F7A32FF));
            n.setFontScale(0.54f); n.pack();
            n.setPosition(chX+pad+34,y+44-n.getHeight()-4);
            addChild(n); chatRows.add(n);
            // Tapping a name or avatar opens the player menu, but not on your own messages.
            if(!nick.equals(Session.nick)){
                ClickListener pop=new ClickListener(){public void clicked(InputEvent e,float a,float b){
                    SuperCat.media.playSound("button.mp3"); openPlayerMenu(nick);}};
                n.addListener(pop);
                if(av!=null) av.addListener(pop);
            }

            // The text is wrapped to the panel width left after the 34 px avatar column.
            Group lb=EmojiText.build(m[2], SuperCat.fontUI, WildUI.INK, 0.58f, chW-pad-42);
            lb.setPosition(chX+pad+34,y+4);
            addChild(lb); chatRows.add(lb);
        }
    }

    /** opens the player menu for a chat author */
    private void openPlayerMenu(String nick){
        // When the menu reports a change, the room list is asked for again.
        addChild(new PlayerMenu(getWidth(),getHeight(),nick,new PlayerMenu.Done(){public void changed(){askRooms();}}));
    }

    // -------------------------------------------------------------
    @Override public void onRooms(ArrayList<Lobby.RoomInfo> rooms,int online){
        this.rooms=rooms; this.onlineCount=online;
        // An out-of-range page goes back to 0, e.g. page 2 with 7 rooms gives 8>=7.
        if(page*4>=rooms.size()) page=0;
        // Only the list view redraws and updates the counts; inside a room the new list is stored
        // for later.
        if(view==LIST){build(); say(plural(this.rooms.size(),"open room")+"   -   "+plural(onlineCount,"player")+" online");}
        // The friend's room is joined as a tap on its row would, once.
        String want=joinCode; joinCode="";
        // joinCode is cleared before the loop, so only the first list after construction can
        // auto-join, and only on an exact code match.
        for(Lobby.RoomInfo r:rooms) if(r.code.equals(want)) doJoin(r);
    }

    @Override public void onRoom(ArrayList<Lobby.PlayerInfo> players,boolean started,String code){
        // Any room update puts the screen into the room view; the name and lock come from
        // setRoomMeta.
        this.players=players; this.code=code; view=ROOM;
        // Your ready flag is taken from your own entry, matched by uid, so the START button agrees
        // with the server.
        for(Lobby.PlayerInfo p:players) if(p.uid==Lobby.myUid) iAmReady=p.ready;
        say(players.size()<2?"Waiting for a second player...":"Both here - press START GAME");
        build();
    }

    // room name/lock shown in the room title
    public void setRoomMeta(String name,boolean locked){this.roomName=name;this.locked=locked;}

    @Override public void onChat(int uid,String nick,String av,String avatarUrl,String text){
        // uid and avatarUrl are not stored; the oldest entries drop first once there are more than
        // 30.
        chat.add(new String[]{nick,av,text});
        while(chat.size()>30) chat.remove(0);
        drawChat();
    }

    @Override public void onStart(int level,double at){
        // The countdown is clamped to 0..3 s: a start 1.7 s away waits 1.7 s, one 5 s away waits 3
        // s, and a past one starts at once.
        double s=Lobby.secondsUntil(at); if(s<0)s=0; if(s>3)s=3;
        say("Starting...");
        delayCall("go"+level,(float)s);
    }

    @Override public void onClosed(String reason){
        // Search and ready state reset; the list view clears the status because its empty-list
        // placeholder already reports the loss.
        connLost=true; searching=false; iAmReady=false;
        if(view==LIST){say(""); build(); }
        else say("Connection lost - check your internet and tap REFRESH");
        build();
    }

    @Override protected void update(float delta){
        super.update(delta);
        // Pings every 20 s of screen time.
        pulse+=delta; if(pulse>20){pulse=0; Lobby.ping();}
        // keep the chat panel clear of the on-screen keyboard (live resize against
        // the animated keyboard fraction)
        if(view==ROOM && chatPanel!=null && chatInput!=null){
            // The keyboard counts as shown while the chat field has focus.
            boolean kb=chatInput.isFocused();
            float target=kb? SuperCat.textInput.keyboardFraction() : 0;
            if(kb && target<=0) target=0.63f;
            // Re-layout when focus changes, or while the keyboard animates by more than 0.01 of
            // the screen since the last layout.
            if(kb!=chatKb || (kb && Math.abs(target-chFrac)>0.01f)){
                chatKb=kb; layoutChat(kb);
            }
        }
        if(view==LIST){
            refresh+=delta;
            // The list view asks for fresh rooms every 4 s.
            if(refresh>4){refresh=0;askRooms();}
        }
    }

    @Override public boolean keyDown(int keyCode){
        // ESC and the Android BACK key behave like the back button and are consumed.
        if(keyCode==Input.Keys.ESCAPE || keyCode==Input.Keys.BACK){
            if(view==ROOM){Lobby.leave(); view=LIST; build(); askRooms();}
            else{Lobby.close(); call(ON_BACK);}
            return true;}
        return super.keyDown(keyCode);
    }

    @Override public boolean scrolled(float amountX,float amountY){return false;}
    /**
     * A cancelled touch is handled as a release, so pressed actors let go.
     */
    @Override public boolean touchCancelled(int screenX,int screenY,int pointer,int button){return touchUp(screenX,screenY,pointer,button);}

    /**
     * In-race events get no handling in the lobby.
     */
    @Override public void onCoinTaken(int uid,int coin){}
    @Override public void onDied(int uid){}
    @Override public void onDown(int uid,float x,float y){}
    @Override public void onFinished(int uid,int ms){}
    @Override public void onResult(int winner){}
    @Override public void onRevive(int uid,float x,float y){}
    @Override public void onState(int uid,int seq,float x,float y,int anim,boolean faceRight,int coins){}
}
