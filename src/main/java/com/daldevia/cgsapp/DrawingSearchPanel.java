/*
 * Hosts the drawing canvas with a bottom search sheet where the user picks one of six categories
 * and types keywords to find objects in the current drawing. Edits are debounced, and each query
 * runs on the io executor as JSON requests to NativeBridge (search_list, search_mark_all,
 * search_select); answers are applied on the main thread. An answer is dropped if a newer
 * generation token exists, or if it names another document by source, scene_id or source_sha256.
 * Picking a row, or marking all matches, sends display JSON to canvas.setSearchResult. saveState
 * and restoreState carry kind, query, collapse state, a bulk mark or single selection, and
 * cameras; restoreState replays them through the same search and select path.
 */
package com.daldevia.cgsapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown as the canvas with the sheet layered over its bottom edge; every async answer is applied
 * only on the main looper through the handler below.
 */
final class DrawingSearchPanel extends FrameLayout {
  /**
   * Receives each user-facing failure message from search, mark-all and selection, after the hint
   * has already shown it.
   */
  interface Host { void failure(String message); }

  private static final int TEXT=Color.rgb(232,244,249), MUTED=Color.rgb(153,180,200), CYAN=Color.rgb(54,204,218), PANEL=Color.rgb(19,38,58);
  /**
   * Parallel with NAMES and the chips array, so index i is the same category in all three; the
   * text subkinds text, mtext and attribute are absent here and are treated as annotation.
   */
  private static final String[] KINDS={"annotation","wire","baseline","circuit","sheath","clip"};
  private static final String[] NAMES={"文字与属性","线号","基线号","回路号","护套号","卡点"};
  private final Activity activity; private final ThreeViewportCanvas canvas; private final ExecutorService io; private final JSONObject document; private final Host host;
  private final Handler main=new Handler(Looper.getMainLooper());
  private final LinearLayout sheet,results,expanded; private final HorizontalScrollView categoriesViewport; private final DrawingActionButton[] chips=new DrawingActionButton[KINDS.length];
  /**
   * filter is the debounced, non-appending search that never marks all matches by itself.
   */
  private final EditText input; private final TextView selection,hint; private final DrawingActionButton toggle,more; private final Runnable filter=()->search(false);
  /**
   * query is the trimmed text whose answer was last applied; offset counts rows loaded so far and
   * total is the server's match count, so the next page starts at offset while offset < total.
   */
  private String kind="annotation",query="",selectedId=""; private JSONObject lastResult,bulkResult,focusedItem; private Toast selectionToast; private int total,offset;
  /**
   * generation is bumped by every search, selection, edit, category change, clear and close, and
   * each async callback compares it with its captured token. selecting blocks a second select
   * while one is in flight, and closed is never reset.
   */
  private long generation; private boolean collapsed,selecting,closed;
  /**
   * Saved state waiting to be replayed by the next search: a bulk mark or a single selection, plus
   * camera state. restoringSelection makes that replayed select use restoredCollapsed instead of
   * always collapsing.
   */
  private JSONObject restoreSelection,restoreBulk; private Bundle restoreCameras; private boolean restoringSelection,restoredCollapsed;
  /**
   * Set only while restoreState writes the query, so the text watcher keeps the pending restore
   * fields instead of discarding them as it does for user edits.
   */
  private boolean restoringInput;
  private final ScrollView resultsViewport;

  DrawingSearchPanel(Activity activity,ThreeViewportCanvas canvas,ExecutorService io,JSONObject document,Host host){
    super(activity); this.activity=activity;this.canvas=canvas;this.io=io;this.document=document;this.host=host;
    setContentDescription("全图查找画布与搜索面板");
    // The 60dp bottom margin keeps the canvas clear of the collapsed rail; setFullScreen sets it
    // to 0 and back.
    LayoutParams cv=new LayoutParams(-1,-1); cv.bottomMargin=dp(60); addView(canvas,cv);
    sheet=column(); sheet.setPadding(dp(10),dp(4),dp(10),dp(4)); sheet.setBackground(surface(PANEL,18,true)); sheet.setElevation(dp(14));
    LayoutParams sp=new LayoutParams(-1,-2,Gravity.BOTTOM); sp.setMargins(dp(6),0,dp(6),dp(4)); addView(sheet,sp);

    LinearLayout rail=row(); rail.setGravity(Gravity.CENTER_VERTICAL); 
    selection=text("查找图面中的"+categoryName(kind),14,TEXT); selection.setTypeface(null,android.graphics.Typeface.BOLD); selection.setSingleLine(true); selection.setEllipsize(TextUtils.TruncateAt.END);
    // Falls back to lastResult when nothing is focused, and handles the press only for text kinds;
    // returning false lets other long-press handling run.
    selection.setOnLongClickListener(v->{ JSONObject target=focusedItem==null?lastResult:focusedItem; if(target!=null&&isTextKind(target.optString("kind"))){showTextDetails(target);return true;} return false; });
    rail.addView(selection,new LinearLayout.LayoutParams(0,dp(48),1)); toggle=action("collapse","收起搜索面板",()->collapse(!collapsed));
    rail.addView(toggle,new LinearLayout.LayoutParams(dp(48),dp(48))); sheet.addView(rail);

    expanded=column(); sheet.addView(expanded);
    categoriesViewport=new HorizontalScrollView(activity); categoriesViewport.setHorizontalScrollBarEnabled(false);
    categoriesViewport.setFillViewport(true); categoriesViewport.setContentDescription("查找类别，左右滑动选择");
    // k is copied into a final local so each chip's lambda selects its own index; only the last
    // chip has no right margin.
    LinearLayout cats=row(); for(int i=0;i<KINDS.length;i++){ final int k=i; chips[i]=action(KINDS[i],"查找"+NAMES[i],()->category(k)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(48),dp(48)); if(i<KINDS.length-1)p.rightMargin=dp(6); cats.addView(chips[i],p);} 
    categoriesViewport.addView(cats,new FrameLayout.LayoutParams(-2,dp(48))); expanded.addView(categoriesViewport,new LinearLayout.LayoutParams(-1,dp(48))); styleChips();

    // The explicit search button hides the keyboard first and then marks all matches, unlike the
    // debounced filter.
    LinearLayout entry=row(); entry.setPadding(0,dp(8),0,dp(4)); input=new EditText(activity); input.setSingleLine(true); input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setTextSize(16); input.setInputType(InputType.TYPE_CLASS_TEXT); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)}); input.setPadding(dp(12),0,dp(12),0); input.setBackground(surface(Color.rgb(9,25,42),10,true)); input.setHint("关键词，用空格或逗号分隔"); input.setContentDescription("查找关键词，多个关键词用空格、逗号、分号或换行分隔，匹配任一关键词"); entry.addView(input,new LinearLayout.LayoutParams(0,dp(48),1)); DrawingActionButton find=action("search","查询并标记全部匹配对象",()->{hideKeyboard();explicitSearch(false);}); find.setIconTint(CYAN); entry.addView(find,new LinearLayout.LayoutParams(dp(48),dp(48))); expanded.addView(entry);

    hint=text("正在分析整张图…",12,MUTED); hint.setPadding(dp(2),dp(4),dp(2),dp(4)); expanded.addView(hint);
    resultsViewport=new ScrollView(activity);
    // 100dp is the starting and largest height; updateResultHeight shrinks or hides it to match
    // the panel's height.
    resultsViewport.setFillViewport(false); results=column(); resultsViewport.addView(results); expanded.addView(resultsViewport,new LinearLayout.LayoutParams(-1,dp(100)));
    // Load more appends the next page of the same query and never re-marks; it is hidden until
    // updateResultHeight finds unloaded rows and room for it.
    more=action("load_more","显示更多",()->explicitSearch(true)); more.setIconTint(CYAN); more.setVisibility(GONE); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(dp(48),dp(48)); mp.gravity=Gravity.CENTER_HORIZONTAL; expanded.addView(more,mp);

    input.setOnEditorActionListener((v,a,e)->{if(a!=EditorInfo.IME_ACTION_SEARCH)return false;hideKeyboard();explicitSearch(false);return true;});
    // Each keystroke invalidates in-flight answers, cancels an in-progress selection state, hides
    // load more and reschedules filter 220ms later, so a burst of typing yields one search. A user
    // edit also drops any pending restore.
    input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int st,int c,int a){}public void onTextChanged(CharSequence s,int st,int b,int c){if(!restoringInput){restoreSelection=null;restoreBulk=null;restoreCameras=null;restoringSelection=false;}generation++;selecting=false;more.setVisibility(GONE);main.removeCallbacks(filter);main.postDelayed(filter,220);}public void afterTextChanged(Editable e){}});
    // Runs the first search once the main loop gets to it, which replaces the initial analysing
    // hint with a match count.
    post(filter);
  }

  /**
   * Re-tapping the current chip does nothing. A new category drops pending restore state and keeps
   * the heading if something is selected. It searches at once instead of waiting for the debounce.
   */
  private void category(int i){if(closed||KINDS[i].equals(kind))return;generation++;selecting=false;kind=KINDS[i];styleChips();restoreSelection=null;restoreBulk=null;restoreCameras=null;restoringSelection=false;input.setHint("关键词，用空格或逗号分隔");selection.setText(selectedId.isEmpty()?"查找图面中的"+NAMES[i]:selection.getText());main.removeCallbacks(filter);search(false);}
  private void styleChips(){for(int i=0;i<KINDS.length;i++){boolean on=KINDS[i].equals(kind);chips[i].setIconTint(on?CYAN:MUTED);chips[i].setSelected(on);}keepSelectedCategoryVisible();}
  /**
   * Posted so chip positions come from a finished layout. It scrolls only as far as needed: a chip
   * spanning 200–300 in a 250-wide viewport at scroll 0 gives smoothScrollTo(50).
   */
  private void keepSelectedCategoryVisible(){categoriesViewport.post(()->{if(closed)return;for(int index=0;index<KINDS.length;index++){if(!KINDS[index].equals(kind))continue;View chip=chips[index];int left=chip.getLeft(),right=chip.getRight(),x=categoriesViewport.getScrollX(),width=categoriesViewport.getWidth();if(left<x)categoriesViewport.smoothScrollTo(left,0);else if(right>x+width)categoriesViewport.smoothScrollTo(Math.max(0,right-width),0);break;}});}
  /**
   * Every request carries the document's source, scene_id and expected hash; getString throws when
   * any is missing, and callers turn that into a shown message.
   */
  private JSONObject req(String op)throws Exception{return new JSONObject().put("op",op).put("source",document.getString("source")).put("scene_id",document.getString("scene_id")).put("expected_source_sha256",document.getString("source_sha256"));}
  /**
   * A response counts only if it echoes all three identity fields exactly; null data never
   * matches.
   */
  private boolean sameDocument(JSONObject data){return data!=null&&document.optString("scene_id").equals(data.optString("scene_id"))&&document.optString("source_sha256").equals(data.optString("source_sha256"))&&document.optString("source").equals(data.optString("source"));}

  /**
   * A user-started search drops pending restore state. A fresh query also marks all matches, while
   * load more only appends rows.
   */
  private void explicitSearch(boolean append){restoreSelection=null;restoreBulk=null;restoreCameras=null;restoringSelection=false;search(append,!append);}

  /**
   * In the two-argument form, a mark-all with only separators (whitespace, commas, semicolons)
   * stops with a hint. Appending keeps rows only when the query is unchanged. The io task lists 40
   * rows from the current offset, and also marks all when asked or when a bulk restore is pending,
   * re-selecting its saved focus. The main-thread step ignores answers whose token, kind or query
   * is stale. It adds rows, updates the hint, and either renders the bulk mark (focused if needed)
   * or replays a pending single selection.
   */
  private void search(boolean append){search(append,false);}

  // Results arriving after a newer request, category change or edit are dropped via the generation token.
  private void search(boolean append,boolean markAll){if(closed)return;main.removeCallbacks(filter);selecting=false;long token=++generation;String searchKind=kind,q=input.getText().toString().trim();if(markAll&&q.replaceAll("[\\s,，;；]+","").isEmpty()){hint.setText("请输入关键词 · 多个关键词匹配任意一项");return;}JSONObject pendingBulk=restoreBulk;JSONObject pendingSelection=restoreSelection;boolean keep=append&&q.equals(query);int start=keep?offset:0;if(!keep){results.removeAllViews();offset=0;total=0;}more.setVisibility(GONE);hint.setText("正在查找"+categoryName(searchKind)+"…");io.execute(()->{JSONObject data=null,bulk=null,item=null;String error=null;try{JSONObject answer=new JSONObject(NativeBridge.call(req("search_list").put("kind",searchKind).put("query",q).put("offset",start).put("limit",40).toString()));if(!answer.optBoolean("ok"))throw new Exception(answer.optString("error","查找未完成，请重试。"));data=answer.getJSONObject("data");if(!sameDocument(data))throw new Exception("图纸查询已失效，请重新打开查找。");if(markAll||pendingBulk!=null){String bulkKind=pendingBulk==null?searchKind:pendingBulk.getString("kind");String bulkQuery=pendingBulk==null?q:pendingBulk.getString("query");JSONObject marked=readAnswer(req("search_mark_all").put("kind",bulkKind).put("query",bulkQuery),"标记未完成，请重试。");if(!marked.optBoolean("bulk")||!"all_matches".equals(marked.optString("selection_mode")))throw new Exception("全部匹配标记数据无效，请重新查询。");bulk=marked;JSONObject savedFocus=pendingBulk==null?null:pendingBulk.optJSONObject("focus");if(savedFocus!=null)item=readSelection(savedFocus);}}catch(Exception e){error=e.getMessage();}JSONObject result=data,bulkResult=bulk,selectedItem=item;String message=error;main.post(()->{if(closed||token!=generation||!kind.equals(searchKind)||!input.getText().toString().trim().equals(q))return;query=q;if(message!=null){hint.setText(message);host.failure(message);return;}JSONArray array=result.optJSONArray("results");total=result.optInt("total",0);offset=start+(array==null?0:array.length());if(array!=null)for(int index=0;index<array.length();index++){JSONObject row=array.optJSONObject(index);if(row!=null)addResult(row);}hint.setText(total==0?"没有匹配的"+categoryName(searchKind)+"，请检查关键词或切换类别。":"找到 "+total+" 项 · 查询可全部标记"+(offset<total?" · 已显示 "+offset+" 项":""));updateResultHeight();if(bulkResult!=null){try{JSONObject renderResult=selectedItem==null?bulkResult:focusedBulk(bulkResult,selectedItem);if(!canvas.setSearchResult(renderResult))throw new Exception("查询显示数据无效。");this.bulkResult=bulkResult;restoreBulk=null;restoreSelection=null;focusedItem=selectedItem;lastResult=renderResult;selectedId=bulkResult.optString("result_id");collapse(pendingBulk==null||restoredCollapsed);if(focusedItem!=null)showSelectionHeading(focusedItem,selectedItem);else showBulkHeading(bulkResult);if(restoreCameras!=null){canvas.restoreCameras(restoreCameras);restoreCameras=null;}}catch(Exception renderError){hint.setText("查询显示数据无效，请重新查找。");host.failure("查询显示数据无效，请重新查找。");}}else if(pendingSelection!=null){restoreSelection=null;restoringSelection=true;select(pendingSelection);}});});}

  /**
   * Makes a blocking bridge call, so it runs only on the io thread. ok=false throws the server's
   * error or the fallback, and data for another document is rejected.
   */
  private JSONObject readAnswer(JSONObject requestObject,String fallback)throws Exception{JSONObject answer=new JSONObject(NativeBridge.call(requestObject.toString()));if(!answer.optBoolean("ok"))throw new Exception(answer.optString("error",fallback));JSONObject data=answer.getJSONObject("data");if(!sameDocument(data))throw new Exception("图纸查询已失效，请重新打开查找。");return data;}
  /**
   * Takes "id" from a result row or a saved selection, and requires the answer to name the same
   * result_id; otherwise the object is reported as no longer valid.
   */
  private JSONObject readSelection(JSONObject result)throws Exception{String id=result.getString("id");JSONObject data=readAnswer(req("search_select").put("result_id",id),"定位未完成，请重试。");if(!id.equals(data.optString("result_id")))throw new Exception("查询对象已失效，请重新查找。");return data;}
  /**
   * Copies the mark through a JSON string round trip, so the stored bulkResult is left unchanged;
   * the focus's panes always replace the mark's. When the focus is not among result_ids, its kind
   * and wire highlights win and both marker lists are merged with the mark's first. Markers are
   * deduplicated by id or else by kind:handle:position, so a marker id "a" in both lists appears
   * once.
   */
  private JSONObject focusedBulk(JSONObject mark,JSONObject focus)throws Exception{JSONObject result=new JSONObject(mark.toString());String focusId=focus.getString("result_id");boolean inBulk=false;JSONArray ids=mark.optJSONArray("result_ids");if(ids!=null)for(int index=0;index<ids.length();index++)if(focusId.equals(ids.optString(index))){inBulk=true;break;}result.put("pane_count",focus.getInt("pane_count")).put("panes",focus.getJSONArray("panes")).put("focus_result_id",focusId).put("focus_in_bulk",inBulk).put("bulk_kind",mark.getString("kind"));if(!inBulk){result.put("kind",focus.getString("kind")).put("highlight_wires",focus.getJSONArray("highlight_wires")).put("path_highlight_enabled",focus.optBoolean("path_highlight_enabled")).put("path_available",focus.optBoolean("path_available"));JSONArray markers=new JSONArray();HashSet<String>seen=new HashSet<>();for(JSONObject part:new JSONObject[]{mark,focus}){JSONArray source=part.optJSONArray("search_markers");if(source!=null)for(int index=0;index<source.length();index++){JSONObject marker=source.getJSONObject(index);String key=marker.optString("id");if(key.isEmpty())key=marker.optString("kind",part.optString("kind"))+":"+marker.optString("handle")+":"+marker.getJSONArray("position").toString();if(seen.add(key))markers.put(marker);}}result.put("search_markers",markers);}return result;}

  /**
   * A count of 0 means the server marked nothing, so the old query's markers are reported as
   * cleared.
   */
  private void showBulkHeading(JSONObject result){int count=result.optInt("result_count");String text="已标记 "+count+" 项";selection.setText(text);selection.setContentDescription(text);selection.setTooltipText(text);hint.setText(count==0?"没有匹配对象，旧查询标记已清除":"annotation".equals(result.optString("kind"))?"已全部标记 · 单行、多行、属性使用不同小旗 · 点击结果可聚焦":"已全部标记 · 点击结果可聚焦");}
  /**
   * The heading prefers the selection answer's label over the row's. A server message replaces the
   * default hint and also shows as a long toast that later cancel calls can dismiss.
   */
  private void showSelectionHeading(JSONObject item,JSONObject result){String name=categoryName(item.optString("kind"));String heading=name+" · "+result.optString("label",item.optString("label"));selection.setText(heading);String summary=name+" · "+completeText(result);selection.setContentDescription(summary);selection.setTooltipText(summary);String msg=result.optString("message");hint.setText(msg.isEmpty()?(bulkResult!=null?"已聚焦 · 全部查询标记保留":isTextKind(item.optString("kind"))?"已定位 "+name+" · 长按查看完整内容":"已定位 · "+result.optInt("wire_count",item.optInt("wire_count"))+" 条关联线号"):msg);if(!msg.isEmpty()){selectionToast=Toast.makeText(activity,msg,Toast.LENGTH_LONG);selectionToast.show();}}

  /**
   * Each row keeps its own JSON so a tap re-selects exactly that result. Only text kinds get a
   * tooltip and a long-press full-text dialog, and an empty subtitle falls back to either the
   * original-text label or the linked wire count.
   */
  private void addResult(JSONObject item){boolean textResult=isTextKind(item.optString("kind"));String details=completeText(item);LinearLayout row=row();row.setTag("cgs_search_result_card");row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(3),dp(8),dp(3));LinearLayout textColumn=column();TextView top=text(item.optString("label"),14,TEXT);top.setTypeface(null,android.graphics.Typeface.BOLD);top.setSingleLine(true);top.setEllipsize(TextUtils.TruncateAt.END);textColumn.addView(top);String sub=item.optString("subtitle");if(sub.isEmpty())sub=textResult?"原图文字":item.optInt("wire_count")+" 条关联线号";TextView bottom=text(sub,11,MUTED);bottom.setSingleLine(true);bottom.setEllipsize(TextUtils.TruncateAt.END);textColumn.addView(bottom);row.addView(textColumn,new LinearLayout.LayoutParams(0,-2,1));row.setContentDescription("定位"+categoryName(item.optString("kind"))+" "+details);row.setBackground(surface(Color.rgb(15,32,50),9,false));row.setClickable(true);row.setFocusable(true);row.setOnClickListener(v->select(item));if(textResult){row.setTooltipText(details);row.setOnLongClickListener(v->{showTextDetails(item);return true;});}row.setMinimumHeight(dp(48));LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=dp(2);results.addView(row,rp);}

  /**
   * These three subkinds come back under the annotation category and show full text instead of
   * wire counts.
   */
  private static boolean isTextKind(String value){return "text".equals(value)||"mtext".equals(value)||"attribute".equals(value);}
  /**
   * Falls back to the label when the result carries no text.
   */
  private static String completeText(JSONObject item){String text=item.optString("text");return text.isEmpty()?item.optString("label"):text;}
  private void showTextDetails(JSONObject item){if(closed)return;hideKeyboard();new AppIconDialog.Builder(activity).setTitle(categoryName(item.optString("kind"))+"详情").setMessage(completeText(item)).setPositiveButton("关闭",null).show();}

  /**
   * Resolves one result row or saved selection to its full display data and shows it, combined
   * with any active bulk mark.
   */
  private void select(JSONObject item){
    // Taking a new token here discards any search answer still in flight, and the pending filter
    // is cancelled so it cannot replace the selection.
    if(closed||selecting)return;cancelSelectionToast();main.removeCallbacks(filter);long token=++generation;selecting=true;hint.setText("正在定位 "+(isTextKind(item.optString("kind"))?categoryName(item.optString("kind")):item.optString("label"))+"…");
    // A failure also ends a restore, dropping saved cameras. On success the panel collapses, or
    // takes the saved collapse state during a restore, and saved cameras are applied only after
    // the new result is on the canvas.
    io.execute(()->{JSONObject data=null;String error=null;try{data=readSelection(item);}catch(Exception exception){error=exception.getMessage();}JSONObject result=data;String message=error;main.post(()->{if(closed||token!=generation)return;selecting=false;if(message!=null){restoringSelection=false;restoreCameras=null;hint.setText(message);host.failure(message);return;}try{JSONObject display=bulkResult==null?result:focusedBulk(bulkResult,result);if(!canvas.setSearchResult(display))throw new Exception("查询显示数据无效。");hideKeyboard();collapse(restoringSelection?restoredCollapsed:true);restoringSelection=false;if(restoreCameras!=null){canvas.restoreCameras(restoreCameras);restoreCameras=null;}lastResult=display;focusedItem=result;selectedId=display.optString("result_id");showSelectionHeading(item,result);}catch(Exception renderError){hint.setText("查询显示数据无效，请重新查找。");host.failure("查询显示数据无效，请重新查找。");}});});
  }

  /**
   * Also reports true while a restore is pending or a selection is in flight, before the canvas
   * shows anything.
   */
  boolean hasMarkers(){return canvas.hasSearchResult()||lastResult!=null||bulkResult!=null||focusedItem!=null||restoreSelection!=null||restoreBulk!=null||selecting;}
  /**
   * Bumping generation makes any answer still in flight be ignored. The list rows, query and
   * category stay, so the user can pick another result.
   */
  void clearMarkers(){cancelSelectionToast();++generation;selecting=false;restoreSelection=null;restoreBulk=null;restoreCameras=null;restoringSelection=false;main.removeCallbacks(filter);canvas.clearSearchResult();selectedId="";lastResult=null;bulkResult=null;focusedItem=null;selection.setText("临时标记已清除");selection.setContentDescription("临时标记已清除");selection.setTooltipText(null);if(!collapsed)hint.setText("annotation".equals(kind)?"查询标记已清除，可继续选择结果。":"查询路径与标记已清除，可继续选择结果。");hideKeyboard();}
  /**
   * Removing every pending main-handler message drops queued answer callbacks and the debounced
   * filter; closed then blocks every later search, select and restore.
   */
  void close(){cancelSelectionToast();closed=true;++generation;main.removeCallbacksAndMessages(null);hideKeyboard();canvas.setHostActive(false);}
  private void cancelSelectionToast(){if(selectionToast!=null){selectionToast.cancel();selectionToast=null;}}
  /**
   * The selection toast can outlive the panel otherwise, so it is cancelled when the view leaves
   * the window.
   */
  @Override protected void onDetachedFromWindow(){cancelSelectionToast();super.onDetachedFromWindow();}

  /**
   * Returns true only when it actually collapsed the sheet, letting the caller tell whether the
   * action was consumed.
   */
  boolean collapseIfExpanded(){if(collapsed)return false;hideKeyboard();collapse(true);return true;}
  /**
   * Layout params are reassigned only when the margin changes, to avoid a needless relayout.
   */
  void setFullScreen(boolean fullScreen){sheet.setVisibility(fullScreen?GONE:VISIBLE);LayoutParams p=(LayoutParams)canvas.getLayoutParams();int target=fullScreen?0:dp(60);if(p.bottomMargin!=target){p.bottomMargin=target;canvas.setLayoutParams(p);}}
  /**
   * Collapsing hides categories, input, results and load more, leaving only the heading rail and
   * toggle.
   */
  private void collapse(boolean value){collapsed=value;expanded.setVisibility(value?GONE:VISIBLE);toggle.setIcon(value?"expand":"collapse");toggle.setContentDescription(value?"展开搜索面板":"收起搜索面板");if(value)hideKeyboard();}
  @Override protected void onSizeChanged(int w,int h,int ow,int oh){super.onSizeChanged(w,h,ow,oh);updateResultHeight();keepSelectedCategoryVisible();}
  /**
   * The list gets whatever exceeds 244dp of panel height, capped at 100dp. At 300dp it gets 56dp,
   * and below 244dp it is hidden. Load more also needs unloaded rows and at least 252dp of height.
   */
  private void updateResultHeight(){int extra=getHeight()-dp(244);int target=Math.min(dp(100),Math.max(0,extra));LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)resultsViewport.getLayoutParams();if(p.height!=target){p.height=target;resultsViewport.setLayoutParams(p);}resultsViewport.setVisibility(target>0?VISIBLE:GONE);more.setVisibility(offset<total&&getHeight()>=dp(252)?VISIBLE:GONE);}
  private void hideKeyboard(){input.clearFocus();InputMethodManager m=(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);if(m!=null)m.hideSoftInputFromWindow(input.getWindowToken(),0);}
  /**
   * result_count is 1 for a single selection without a bulk mark. Put failures are swallowed, so a
   * partial object may be returned.
   */
  JSONObject debugSnapshot(){JSONObject value=new JSONObject();try{value.put("source",document.optString("source")).put("scene_id",document.optString("scene_id")).put("source_sha256",document.optString("source_sha256")).put("kind",kind).put("query",query).put("total",total).put("loaded",offset).put("selected_id",selectedId).put("collapsed",collapsed).put("bulk",bulkResult!=null).put("marked_query",bulkResult==null?"":bulkResult.optString("query")).put("marked_kind",bulkResult==null?"":bulkResult.optString("kind")).put("result_count",bulkResult==null?(lastResult==null?0:1):bulkResult.optInt("result_count")).put("focus_result_id",focusedItem!=null?focusedItem.optString("result_id",focusedItem.optString("id")):"").put("focus_in_bulk",lastResult!=null&&lastResult.optBoolean("focus_in_bulk",bulkResult!=null)).put("focused_result",focusedItem==null?JSONObject.NULL:focusedItem).put("closed",closed).put("selecting",selecting).put("generation",generation).put("result",lastResult==null?JSONObject.NULL:lastResult);}catch(Exception ignored){}return value;}
  /**
   * Stores the raw input text rather than the last applied query. A bulk mark is saved instead of
   * a selection, and items are reduced to id, label and kind.
   */
  JSONObject saveState(){JSONObject value=new JSONObject();try{value.put("source",document.optString("source")).put("scene_id",document.optString("scene_id")).put("source_sha256",document.optString("source_sha256")).put("kind",kind).put("query",input.getText().toString()).put("collapsed",collapsed);if(bulkResult!=null){JSONObject mark=new JSONObject().put("kind",bulkResult.getString("kind")).put("query",bulkResult.getString("query"));if(focusedItem!=null)mark.put("focus",savedSelection(focusedItem));value.put("bulk",mark);}else if(lastResult!=null)value.put("selection",savedSelection(lastResult));}catch(Exception ignored){}return value;}
  /**
   * Ignored for another document or after close. An unknown kind keeps the current category, and
   * text subkinds map to annotation. The query is set under restoringInput so the watcher keeps
   * the restore fields, then filter runs at once to replay them. With nothing to replay, cameras
   * are restored on the canvas's next message.
   */
  void restoreState(JSONObject value,Bundle currentCameras){if(!sameDocument(value)||closed)return;String restoredKind=value.optString("kind");for(String k:KINDS)if(k.equals(restoredKind))kind=k;if(isTextKind(restoredKind))kind="annotation";styleChips();input.setHint("关键词，用空格或逗号分隔");restoreBulk=value.optJSONObject("bulk");restoreSelection=restoreBulk==null?value.optJSONObject("selection"):null;restoreCameras=currentCameras;restoredCollapsed=value.optBoolean("collapsed");restoringInput=true;input.setText(value.optString("query"));restoringInput=false;collapse(restoredCollapsed);main.removeCallbacks(filter);post(filter);if(restoreSelection==null&&restoreBulk==null&&restoreCameras!=null)canvas.post(()->{if(!closed&&restoreSelection==null&&restoreBulk==null&&restoreCameras!=null){canvas.restoreCameras(restoreCameras);restoreCameras=null;}});}
  /**
   * The id comes from result_id for selection answers, or from id for plain rows, so readSelection
   * can read "id" from saved data.
   */
  private static JSONObject savedSelection(JSONObject item)throws Exception{return new JSONObject().put("id",item.optString("result_id",item.optString("id"))).put("label",item.optString("label")).put("kind",item.optString("kind"));}

  /**
   * Text subkinds get their own names; anything not in KINDS gets the generic object label.
   */
  private String categoryName(String value){if("text".equals(value))return "单行文字";if("mtext".equals(value))return "多行文字";if("attribute".equals(value))return "块属性";for(int i=0;i<KINDS.length;i++)if(KINDS[i].equals(value))return NAMES[i];return "对象";}
  private LinearLayout column(){LinearLayout v=new LinearLayout(activity);v.setOrientation(LinearLayout.VERTICAL);return v;}
  private LinearLayout row(){LinearLayout v=new LinearLayout(activity);v.setOrientation(LinearLayout.HORIZONTAL);v.setBaselineAligned(false);v.setGravity(Gravity.CENTER_VERTICAL);return v;}
  private TextView text(String value,float size,int color){TextView v=new TextView(activity);v.setText(value);v.setTextSize(size);v.setTextColor(color);v.setGravity(Gravity.CENTER_VERTICAL);return v;}
  private DrawingActionButton action(String icon,String label,Runnable task){DrawingActionButton button=new DrawingActionButton(activity,icon,label,PANEL,MUTED);button.setOnClickListener(v->task.run());return button;}
  private GradientDrawable surface(int fill,float radius,boolean stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));if(stroke)d.setStroke(dp(1),Color.rgb(37,70,90));return d;}
  /**
   * Rounds to the nearest pixel: at density 2.75, 60dp becomes 165px.
   */
  private int dp(float value){return Math.round(getResources().getDisplayMetrics().density*value);}
}
