/*
 * A vertical Android view for choosing a drawing to open, with a recent tab built from stored open
 * history and a local tab that lists saved document-tree locations and then browses folders inside
 * one. Every displayed row is a JSONObject in visible, rebuilt by refresh() from the current tab,
 * search text, tree and trail, and drawn by FilesAdapter as a label or a FileCard. Taps go to
 * activate(), which hands the item to the Host or descends into a folder. Folder listings run on
 * the io executor and post back to the main looper, where a generation token, the cancellation
 * signal, the tab and the tree decide whether the result still applies. close() makes all later
 * public calls no-ops and drops pending results.
 */
package com.daldevia.cgsapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view tree is assembled once in the constructor and only its contents change afterwards; all
 * methods touch views, so they run on the main thread.
 */
final class DrawingFileBrowser extends LinearLayout {
    private static final int WHITE=0xFFFFFFFF;
    private static final int BACKGROUND=Color.rgb(245,248,252);
    private static final int TEXT=Color.rgb(27,49,69);
    private static final int MUTED=Color.rgb(116,134,151);
    private static final int BLUE=Color.rgb(24,124,215);
    /**
     * Callbacks for the actions the browser does not perform itself: leaving, the system pickers,
     * clearing history, opening a chosen drawing and reporting an invalid location.
     */
    interface Host {
        void back();
        void pickFile();
        void pickLocation();
        void clearHistory();
        void openRecent(JSONObject entry);
        void openLocal(Uri uri);
        void failure(String message);
    }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final ExecutorService io;
    private final Host host;
    private final Handler main=new Handler(Looper.getMainLooper());
    private final DrawingActionButton back;
    private final DrawingActionButton clear;
    private final DrawingActionButton chooseLocation;
    private final EditText search;
    private final TextView caption;
    private final ProgressBar progress;
    private final LinearLayout recentTab;
    private final LinearLayout localTab;
    private final DrawingActionButton recentIcon;
    private final DrawingActionButton localIcon;
    /**
     * Flat row list and the adapter's only data; each entry has "type" (group, empty, recent,
     * location, folder or local), "name", and for clickable rows "data" holding the source entry.
     */
    private final ArrayList<JSONObject> visible=new ArrayList<>();
    /**
     * Breadcrumb stack inside the current tree: the first entry is the tree root with its document
     * id, the last is the folder being listed, and every entry needs a non-empty "id".
     */
    private final ArrayList<JSONObject> trail=new ArrayList<>();
    private final FilesAdapter adapter=new FilesAdapter();
    private String tab="recent";
    /**
     * Uri string of the opened location; empty means the local tab shows the saved locations
     * instead of a folder.
     */
    private String tree="";
    /**
     * Last folder listing delivered by loadFolder; refresh and detail read name, directory, uri,
     * bytes and modified_at from its rows.
     */
    private JSONArray localRows=new JSONArray();
    /**
     * Error text from the last failed listing, shown in place of the empty-folder message.
     */
    private String problem="";
    private boolean loading;
    private boolean closed;
    /**
     * Bumped by every cancelLoad; a posted listing result is applied only if the token captured at
     * its start still equals this.
     */
    private long generation;
    /**
     * Signal of the listing in flight, or null when none is running.
     */
    private CancellationSignal cancellation;

    /**
     * Builds the header, the caption and progress row, the list and the tab bar, then selects the
     * initial tab; listeners are attached only after every view exists because refresh writes to
     * caption, progress and back. Any initialTab other than "local" falls back to "recent".
     */
    DrawingFileBrowser(Activity activity,SharedPreferences preferences,ExecutorService io,Host host,String initialTab){
        super(activity);
        this.activity=activity;
        this.preferences=preferences;
        this.io=io;
        this.host=host;
        setOrientation(VERTICAL);
        setBackgroundColor(BACKGROUND);
        setContentDescription("图纸文件浏览器");

        LinearLayout header=column();
        header.setPadding(dp(14),dp(8),dp(14),dp(12));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(216,236,255),Color.rgb(237,246,255)}));
        LinearLayout top=row();
        // On the local tab, back first pops one folder level or leaves the open tree; only when
        // nothing was consumed does it leave the browser.
        back=action("back","返回看图",()->{if(!backIfInFolder())host.back();});
        top.addView(back,box(48,48));
        TextView title=text("打开图纸",20,TEXT);
        title.setTypeface(null,Typeface.BOLD);
        top.addView(title,new LayoutParams(0,dp(48),1));
        top.addView(action("open","从系统选择 DWG / DXF",host::pickFile),box(48,48));
        chooseLocation=action("folder_add","选择图纸位置",host::pickLocation);
        top.addView(chooseLocation,box(48,48));
        clear=action("clear","清空打开历史",host::clearHistory);
        top.addView(clear,box(48,48));
        header.addView(top);

        LinearLayout searchBox=row();
        searchBox.setPadding(dp(3),0,dp(9),0);
        searchBox.setBackground(surface(WHITE,24));
        searchBox.addView(action("search","搜索图纸",()->{searchFocus();refresh();}),box(48,48));
        search=new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(TEXT);
        search.setHintTextColor(MUTED);
        search.setTextSize(15);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Caps the query at 512 characters, which bounds the substring match run for every row.
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        search.setHint("搜索图纸名称");
        search.setContentDescription("搜索图纸名称");
        search.setPadding(dp(2),0,dp(4),0);
        search.setBackgroundColor(Color.TRANSPARENT);
        searchBox.addView(search,new LayoutParams(0,dp(48),1));
        header.addView(searchBox,new LayoutParams(-1,dp(48)));
        addView(header,new LayoutParams(-1,-2));

        LinearLayout context=row();
        context.setPadding(dp(20),dp(6),dp(16),dp(2));
        caption=text("",12,MUTED);
        caption.setSingleLine(true);
        caption.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        context.addView(caption,new LayoutParams(0,dp(28),1));
        progress=new ProgressBar(activity);
        progress.setContentDescription("正在读取图纸位置");
        context.addView(progress,box(20,20));
        addView(context,new LayoutParams(-1,dp(36)));

        ListView list=new ListView(activity);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setPadding(dp(12),0,dp(12),dp(12));
        list.setContentDescription("图纸列表");
        addView(list,new LayoutParams(-1,0,1));

        LinearLayout tabs=row();
        tabs.setPadding(dp(12),dp(5),dp(12),dp(8));
        tabs.setBackgroundColor(WHITE);
        recentIcon=action("history","最近图纸",()->setTab("recent"));
        localIcon=action("folder","本地图纸",()->setTab("local"));
        recentTab=tab(recentIcon,"最近",()->setTab("recent"));
        localTab=tab(localIcon,"本地",()->setTab("local"));
        tabs.addView(recentTab,new LayoutParams(0,dp(72),1));
        tabs.addView(localTab,new LayoutParams(0,dp(72),1));
        addView(tabs,new LayoutParams(-1,-2));

        // Each keystroke rebuilds the list from data already held; a folder is not listed again,
        // so typing only narrows localRows.
        search.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            @Override public void onTextChanged(CharSequence s,int start,int before,int count){refresh();}
            @Override public void afterTextChanged(Editable s){}
        });
        search.setOnEditorActionListener((view,action,event)->{
            if(action!=EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();refresh();return true;
        });
        // tab starts as "recent", so this call cancels nothing for the recent tab; for "local" it
        // bumps generation once with nothing in flight.
        setTab("local".equals(initialTab)?"local":"recent");
    }

    /**
     * Both the cell and its icon button run the same callback, so tapping anywhere in the cell
     * selects the tab.
     */
    private LinearLayout tab(DrawingActionButton icon,String linkedTitle,Runnable callback){
        LinearLayout value=column();
        value.setGravity(Gravity.CENTER);
        value.addView(icon,box(48,48));
        TextView text=text(linkedTitle,12,MUTED);
        text.setGravity(Gravity.CENTER);
        value.addView(text,new LayoutParams(-1,dp(20)));
        value.setOnClickListener(view->callback.run());
        value.setContentDescription(linkedTitle.equals("最近")?"最近图纸":"本地图纸");
        return value;
    }

    /**
     * Changing to a different tab cancels a running folder load so its result cannot overwrite the
     * new list. Reselecting the local tab with a tree open still lists the folder again, since
     * loadFolder cancels and restarts the listing itself.
     */
    private void setTab(String value){
        if(closed) return;
        if(!value.equals(tab)) cancelLoad();
        tab=value;
        recentIcon.setIconTint("recent".equals(tab)?BLUE:MUTED);
        localIcon.setIconTint("local".equals(tab)?BLUE:MUTED);
        recentTab.setBackground(surface("recent".equals(tab)?Color.rgb(231,243,255):WHITE,15));
        localTab.setBackground(surface("local".equals(tab)?Color.rgb(231,243,255):WHITE,15));
        // The location picker shows only on the local tab and clear-history only on the recent
        // tab.
        chooseLocation.setVisibility("local".equals(tab)?VISIBLE:GONE);
        clear.setVisibility("recent".equals(tab)?VISIBLE:GONE);
        if("local".equals(tab)&&!tree.isEmpty()) loadFolder(); else refresh();
    }

    /**
     * Rebuilds visible from stored history, from saved locations, or from localRows inside a tree.
     * Matching is a case-insensitive substring test on the trimmed query lowercased in
     * Locale.ROOT; an empty query matches every name because contains("") is true.
     */
    void refresh(){
        if(closed||search==null) return;
        visible.clear();
        String query=search.getText().toString().trim().toLowerCase(Locale.ROOT);
        long now=System.currentTimeMillis();
        if("recent".equals(tab)){
            ArrayList<JSONObject> rows=new ArrayList<>();
            JSONArray history=DwgOpenHistory.read(preferences);
            for(int index=0;index<history.length();index++) rows.add(history.optJSONObject(index));
            // Newest first by opened_at; entries lacking it count as 0 and sink to the end. The
            // sort keeps each age bucket contiguous, which lets the loop below add a header only
            // when the bucket changes.
            rows.sort(Comparator.comparingLong((JSONObject row)->row.optLong("opened_at")).reversed());
            String group="";
            for(JSONObject row:rows){
                String name=recentName(row);
                if(!name.toLowerCase(Locale.ROOT).contains(query)) continue;
                // Each header is emitted once per bucket; rows hidden by the query add no header,
                // so a bucket with no matches disappears entirely.
                String nextGroup=recentGroup(row.optLong("opened_at"),now);
                if(!nextGroup.equals(group)){addGroup(nextGroup);group=nextGroup;}
                addRow("recent",name,row);
            }
            caption.setText(visible.isEmpty()?"":"最近成功打开的图纸");
            if(visible.isEmpty()) addEmpty(query.isEmpty()?"尚无最近图纸\n点击右上角文件夹打开 DWG / DXF":"没有找到匹配的图纸");
        }else if(tree.isEmpty()){
            JSONArray locations=DwgLocalLocations.read(preferences);
            if(locations.length()>0) addGroup("图纸位置");
            for(int index=0;index<locations.length();index++){
                JSONObject row=locations.optJSONObject(index);
                String name=row.optString("name");
                if(name.toLowerCase(Locale.ROOT).contains(query)) addRow("location",name,row);
            }
            caption.setText("仅显示您选择并授权的本地位置");
            if(visible.isEmpty()) addEmpty(query.isEmpty()?"选择图纸位置，浏览本地 DWG / DXF\n也可直接从系统选择文件":"没有找到匹配的图纸位置");
        }else{
            // A header is added whenever the folder or file kind differs from the previous
            // matching row, so the headers appear once each only if the listing keeps folders and
            // files apart.
            String group="";
            for(int index=0;index<localRows.length();index++){
                JSONObject row=localRows.optJSONObject(index);
                String name=row.optString("name");
                if(!name.toLowerCase(Locale.ROOT).contains(query)) continue;
                boolean folder=row.optBoolean("directory");
                String nextGroup=folder?"文件夹":"图纸";
                if(!nextGroup.equals(group)){addGroup(nextGroup);group=nextGroup;}
                addRow(folder?"folder":"local",name,row);
            }
            caption.setText(trail.isEmpty()?"图纸位置":trail.get(trail.size()-1).optString("name"));
            // Empty-state priority: loading first, then a listing error, then an empty folder
            // versus no match for the query.
            if(visible.isEmpty()) addEmpty(loading?"正在读取图纸位置…":!problem.isEmpty()?problem:query.isEmpty()?"此文件夹没有 DWG / DXF 图纸":"没有找到匹配的图纸");
        }
        // The spinner follows loading only on the local tab; cancelLoad clears loading but leaves
        // redrawing to the next refresh.
        progress.setVisibility(loading&&"local".equals(tab)?VISIBLE:GONE);
        back.setContentDescription("local".equals(tab)&&!tree.isEmpty()?"返回上级文件夹":"返回看图");
        adapter.notifyDataSetChanged();
    }

    /**
     * put with these string keys and string or object values cannot fail here, so each catch only
     * satisfies the checked JSONException.
     */
    private void addGroup(String name){
        try{visible.add(new JSONObject().put("type","group").put("name",name));}catch(Exception ignored){}
    }
    private void addEmpty(String name){
        try{visible.add(new JSONObject().put("type","empty").put("name",name));}catch(Exception ignored){}
    }
    private void addRow(String type,String name,JSONObject data){
        try{visible.add(new JSONObject().put("type",type).put("name",name).put("data",data));}
        catch(Exception ignored){}
    }
    /**
     * Buckets by calendar day in the device's default time zone: at or after today's midnight is
     * today, at or after midnight six days earlier is the seven-day bucket, else earlier. For
     * example, at 15:00 on day D, a timestamp on day D−6 at 09:00 falls in the seven-day bucket
     * and one on day D−7 at 23:59 in the earlier bucket; future timestamps count as today.
     */
    static String recentGroup(long openedAt,long now){
        Calendar start=Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.HOUR_OF_DAY,0);
        start.set(Calendar.MINUTE,0);
        start.set(Calendar.SECOND,0);
        start.set(Calendar.MILLISECOND,0);
        if(openedAt>=start.getTimeInMillis()) return "今天";
        start.add(Calendar.DAY_OF_YEAR,-6);
        return openedAt>=start.getTimeInMillis()?"七天内":"更早";
    }
    /**
     * Exposes recentGroup unchanged for tests.
     */
    static String historyGroupForTesting(long openedAt,long now){return recentGroup(openedAt,now);}
    /**
     * Keeps the title if it already carries an extension; otherwise it appends the path's
     * extension, or ".dwg" when the path has none, so title "plan" with an extension-less path
     * becomes "plan.dwg".
     */
    private static String recentName(JSONObject row){
        String title=row.optString("title");
        String pathExtension=DrawingFileType.extension(row.optString("path"));
        if(pathExtension.isEmpty()) pathExtension=".dwg";
        return DrawingFileType.extension(title).isEmpty()?title+pathExtension:title;
    }
    /**
     * Negative sizes, including the -1 default used by callers, mean unknown. Examples: 1023 gives
     * "1023 B"; 1536 is 1.5 KB and %.0f rounds half up to "2 KB"; 1048575 gives "1024 KB"; 2621440
     * gives "2.50 MB".
     */
    static String formatSize(long bytes){
        if(bytes<0) return "大小未知";
        if(bytes<1024) return bytes+" B";
        if(bytes<1024L*1024L) return String.format(Locale.ROOT,"%.0f KB",bytes/1024.0);
        return String.format(Locale.ROOT,"%.2f MB",bytes/1048576.0);
    }
    /**
     * Zero or negative means no timestamp and yields an empty string. Under one minute old shows
     * the just-now text; otherwise a timestamp in today's bucket shows HH:mm and any other shows
     * the date. Future timestamps skip the just-now case and show HH:mm.
     */
    private String time(long value){
        if(value<=0) return "";
        long now=System.currentTimeMillis();
        long diff=now-value;
        if(diff>=0&&diff<60_000) return "刚刚";
        String pattern="今天".equals(recentGroup(value,now))?"HH:mm":"yyyy-MM-dd";
        return new SimpleDateFormat(pattern,Locale.getDefault()).format(new Date(value));
    }
    /**
     * Location rows show whether a read grant still exists, folders a fixed label, and file rows
     * size plus date, taking opened_at for recent rows and modified_at for local files.
     */
    private String detail(JSONObject item){
        String type=item.optString("type");
        JSONObject data=item.optJSONObject("data");
        if("location".equals(type))
            return DwgLocalLocations.hasReadGrant(activity,Uri.parse(data.optString("uri")))
                    ?"已授权位置":"权限已失效 · 请重新选择";
        if("folder".equals(type)) return "文件夹";
        long dated="recent".equals(type)?data.optLong("opened_at"):data.optLong("modified_at");
        String date=time(dated);
        return formatSize(data.optLong("bytes",-1))+(date.isEmpty()?"":"  ·  "+date);
    }
    /**
     * Hides the keyboard before acting; a location row opens its tree through locationGranted, and
     * a folder row is pushed onto trail before its listing starts.
     */
    private void activate(JSONObject item){
        if(closed) return;
        String type=item.optString("type");
        JSONObject data=item.optJSONObject("data");
        hideKeyboard();
        if("recent".equals(type)) host.openRecent(data);
        else if("local".equals(type)) host.openLocal(Uri.parse(data.optString("uri")));
        else if("location".equals(type)) locationGranted(data);
        else if("folder".equals(type)){trail.add(data);loadFolder();}
    }

    /**
     * Reached only from file rows, because the details button is hidden on directory cards. The
     * dialog's open button reuses activate, so it behaves like tapping the card and is ignored
     * after close().
     */
    private void showDetails(JSONObject item){
        JSONObject data=item.optJSONObject("data");
        String type=item.optString("type");
        String name=item.optString("name");
        hideKeyboard();
        String detail=name+"\n"+formatSize(data.optLong("bytes",-1));
        long timestamp="recent".equals(type)?data.optLong("opened_at"):data.optLong("modified_at");
        if(timestamp>0) detail+="\n"+new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault()).format(new Date(timestamp));
        detail+="\n"+("recent".equals(type)?"已保留图纸副本，可直接再次打开":"所选本地位置中的图纸");
        new AppIconDialog.Builder(activity)
                .setTitle("图纸详情")
                .setMessage(detail)
                .setPositiveButton("打开图纸",(dialog,which)->activate(item))
                .setNegativeButton("关闭",null)
                .show();
    }

    /**
     * Opens a location by resetting trail to a single root crumb carrying the tree's document id,
     * then switching to the local tab, which starts the listing because tree is now set.
     * getTreeDocumentId throws for a uri that is not a tree, in which case tree is cleared and the
     * host reports the failure.
     */
    void locationGranted(JSONObject row){
        if(closed||row==null) return;
        tree=row.optString("uri");
        trail.clear();
        try{
            trail.add(new JSONObject().put("id",DocumentsContract.getTreeDocumentId(Uri.parse(tree)))
                    .put("name",row.optString("name")));
        }catch(Exception error){
            tree="";
            host.failure("图纸位置无效，请重新选择。");
            return;
        }
        setTab("local");
    }

    /**
     * cancelLoad bumps generation before the token is captured, so any earlier listing still in
     * flight fails the token check. Tree and parent id are captured here so the background task
     * never reads these fields, and the list is cleared and redrawn to show the loading state
     * before work starts.
     */
    private void loadFolder(){
        cancelLoad();
        if(closed||tree.isEmpty()||trail.isEmpty()){refresh();return;}
        long token=generation;
        String currentTree=tree;
        String parent=trail.get(trail.size()-1).optString("id");
        CancellationSignal signal=new CancellationSignal();
        cancellation=signal;
        loading=true;
        localRows=new JSONArray();
        problem="";
        refresh();
        io.execute(()->{
            JSONArray rows=null;
            String error="";
            try{
                // The signal reaches the scan so that cancelLoad can stop it; an exception from a
                // cancelled scan leaves no error message.
                rows=DwgLocalLocations.children(activity.getApplicationContext(),Uri.parse(currentTree),parent,signal);
            }catch(Exception scanError){
                error=signal.isCanceled()?"":scanError instanceof SecurityException
                        ?"此位置的读取权限已失效，请重新选择图纸位置。"
                        :"无法读取此位置，请重新选择图纸位置或从系统打开文件。";
            }
            // Effectively final copies for the posted lambda.
            JSONArray loadedRows=rows;
            String loadError=error;
            main.post(()->{
                // Ignore results of a load that was cancelled or superseded in the meantime.
                if(closed||signal.isCanceled()||token!=generation||!"local".equals(tab)||!currentTree.equals(tree)) return;
                cancellation=null;
                loading=false;
                // A failed scan leaves rows null, so the listing becomes empty and refresh shows
                // the error text instead.
                localRows=loadedRows==null?new JSONArray():loadedRows;
                problem=loadError;
                refresh();
            });
        });
    }

    /**
     * Returns true when it consumed a back press: deeper than the root it pops one crumb and lists
     * the parent, at the root it closes the tree and returns to the location list. It returns
     * false on the recent tab or when the location list is already shown.
     */
    boolean backIfInFolder(){
        if(closed||!"local".equals(tab)||tree.isEmpty()) return false;
        if(trail.size()>1){trail.remove(trail.size()-1);loadFolder();}
        else{
            cancelLoad();
            tree="";
            trail.clear();
            localRows=new JSONArray();
            refresh();
        }
        return true;
    }

    /**
     * Always bumps generation, even with nothing running, which invalidates any result already
     * posted; it does not redraw.
     */
    private void cancelLoad(){
        generation++;
        if(cancellation!=null) cancellation.cancel();
        cancellation=null;
        loading=false;
    }

    /**
     * removeCallbacksAndMessages drops result runnables posted but not yet run, and closed makes
     * later calls return early; nothing reopens the view.
     */
    void close(){closed=true;cancelLoad();main.removeCallbacksAndMessages(null);hideKeyboard();}
    /**
     * Requests the soft keyboard with SHOW_IMPLICIT after focusing the field.
     */
    private void searchFocus(){
        search.requestFocus();
        InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager!=null) manager.showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);
    }
    private void hideKeyboard(){
        search.clearFocus();
        InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager!=null) manager.hideSoftInputFromWindow(search.getWindowToken(),0);
    }

    /**
     * Stores the raw untrimmed query and the breadcrumb objects; localRows and the error are not
     * kept, because restoring lists the folder again.
     */
    JSONObject saveState(){
        JSONObject state=new JSONObject();
        try{state.put("tab",tab).put("query",search.getText().toString()).put("tree",tree).put("trail",new JSONArray(trail));}
        catch(Exception ignored){}
        return state;
    }

    /**
     * A saved tree is adopted only when it equals the uri of a currently stored location and at
     * least one crumb with a non-empty id survives; crumbs without an id are dropped. Setting the
     * text fires the watcher's refresh, and setTab then lists the folder or rebuilds the list.
     */
    void restoreState(JSONObject state){
        if(state==null||closed) return;
        String requestedTree=state.optString("tree");
        boolean locationIsTrusted=false;
        JSONArray known=DwgLocalLocations.read(preferences);
        for(int index=0;index<known.length();index++)
            if(requestedTree.equals(known.optJSONObject(index).optString("uri")))locationIsTrusted=true;
        if(locationIsTrusted){
            JSONArray savedTrail=state.optJSONArray("trail");
            trail.clear();
            if(savedTrail!=null)for(int index=0;index<savedTrail.length();index++){
                JSONObject crumb=savedTrail.optJSONObject(index);
                if(crumb!=null&&!crumb.optString("id").isEmpty())trail.add(crumb);
            }
            if(!trail.isEmpty())tree=requestedTree;
        }
        search.setText(state.optString("query"));
        setTab("local".equals(state.optString("tab"))?"local":"recent");
    }

    /**
     * Extends saveState with the rendered rows, group names in display order, load counters and
     * the error; read_permission is checked only while a tree is open.
     */
    JSONObject debugSnapshot(){
        JSONObject state=saveState();
        JSONArray rows=new JSONArray();
        JSONArray groups=new JSONArray();
        for(JSONObject row:visible){rows.put(row);if("group".equals(row.optString("type")))groups.put(row.optString("name"));}
        try{
            state.put("rows",rows).put("groups",groups).put("loading",loading).put("closed",closed)
                    .put("generation",generation).put("local_count",localRows.length())
                    .put("location_count",DwgLocalLocations.read(preferences).length())
                    .put("read_permission",!tree.isEmpty()&&DwgLocalLocations.hasReadGrant(activity,Uri.parse(tree)))
                    .put("error",problem);
        }catch(Exception ignored){}
        return state;
    }

    /**
     * Creates an icon button with a faint white fill and muted tint whose click runs the given
     * callback.
     */
    private DrawingActionButton action(String icon,String description,Runnable callback){
        DrawingActionButton button=new DrawingActionButton(activity,icon,description,Color.argb(35,255,255,255),MUTED);
        button.setOnClickListener(view->callback.run());return button;
    }
    private TextView text(String value,float size,int color){
        TextView text=new TextView(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);
        text.setGravity(Gravity.CENTER_VERTICAL);return text;
    }
    private LinearLayout row(){LinearLayout value=new LinearLayout(activity);value.setOrientation(HORIZONTAL);value.setGravity(Gravity.CENTER_VERTICAL);return value;}
    private LinearLayout column(){LinearLayout value=new LinearLayout(activity);value.setOrientation(VERTICAL);return value;}
    private GradientDrawable surface(int color,float radius){GradientDrawable value=new GradientDrawable();value.setColor(color);value.setCornerRadius(dp(radius));return value;}
    private LayoutParams box(float width,float height){return new LayoutParams(dp(width),dp(height));}
    /**
     * Scales by screen density and rounds, so at density 2.75 dp(48) is 132 pixels.
     */
    private int dp(float value){return Math.round(getResources().getDisplayMetrics().density*value);}

    /**
     * Uses two view types so recycled views match their rows: type 0 is a TextView for group and
     * empty rows, type 1 a FileCard. Ids are positions, so they are not stable across refreshes.
     */
    private final class FilesAdapter extends BaseAdapter{
        @Override public int getCount(){return visible.size();}
        @Override public Object getItem(int index){return visible.get(index);}
        @Override public long getItemId(int index){return index;}
        @Override public int getViewTypeCount(){return 2;}
        @Override public int getItemViewType(int index){String type=visible.get(index).optString("type");return"group".equals(type)||"empty".equals(type)?0:1;}
        @Override public boolean isEnabled(int index){String type=visible.get(index).optString("type");return!"group".equals(type)&&!"empty".equals(type);}
        @Override public View getView(int index,View convert,ViewGroup parent){
            JSONObject item=visible.get(index);String type=item.optString("type");String name=item.optString("name");
            if("group".equals(type)||"empty".equals(type)){
                TextView label=convert instanceof TextView?(TextView)convert:text("",13,MUTED);
                label.setText(name);label.setTextSize("group".equals(type)?13:15);
                label.setGravity("empty".equals(type)?Gravity.CENTER:Gravity.CENTER_VERTICAL);
                label.setPadding(dp(10),dp("group".equals(type)?17:32),dp(10),dp(12));
                label.setContentDescription(name);return label;
            }
            // Click listeners are set again on every bind because a recycled card still holds the
            // previous row's closures.
            FileCard card=convert instanceof FileCard?(FileCard)convert:new FileCard();
            boolean directory="folder".equals(type)||"location".equals(type);
            String cardDescription=(directory?"进入文件夹 ":"recent".equals(type)?"打开最近图纸 ":"打开本地图纸 ")+name;
            card.icon.setIcon(directory?"folder":"dwg_file");
            card.icon.setContentDescription(cardDescription);
            card.icon.setOnClickListener(control->activate(item));
            card.title.setText(name);card.detail.setText(detail(item));
            card.more.setVisibility(directory?GONE:VISIBLE);
            card.more.setContentDescription("图纸详情 "+name);
            card.more.setOnClickListener(control->showDetails(item));
            card.setContentDescription(cardDescription);
            card.setOnClickListener(control->activate(item));card.setFocusable(true);
            // Tags the card with the entry's sha256, falling back to its uri and then to an empty
            // string.
            if(item.optJSONObject("data")!=null)card.setTag(item.optJSONObject("data").optString("sha256",item.optJSONObject("data").optString("uri")));
            return card;
        }
    }

    /**
     * The icon and details buttons start with empty callbacks; the adapter replaces their click
     * listeners on each bind.
     */
    private final class FileCard extends LinearLayout{
        final DrawingActionButton icon,more;final TextView title,detail;
        FileCard(){
            super(DrawingFileBrowser.this.activity);
            setOrientation(HORIZONTAL);setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(10),dp(12),dp(8),dp(12));
            setBackground(surface(WHITE,15));
            setMinimumHeight(dp(92));
            icon=action("dwg_file","打开图纸",()->{});
            icon.setIconTint(BLUE);addView(icon,box(56,56));
            LinearLayout content=column();content.setPadding(dp(15),0,dp(6),0);
            title=text("",17,TEXT);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            detail=text("",12,MUTED);detail.setSingleLine(true);detail.setEllipsize(TextUtils.TruncateAt.END);
            content.addView(title,new LayoutParams(-1,dp(29)));
            content.addView(detail,new LayoutParams(-1,dp(23)));
            addView(content,new LayoutParams(0,-2,1));
            more=action("more","图纸详情",()->{});
            addView(more,box(48,48));
        }
    }
}
