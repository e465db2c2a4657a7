/*
 * Adapts a list of DataVO records to a RecyclerView of title rows, and offers edits by position
 * (likes, comments, bookmarks, inbox deletion, reshare authors) that change the shared list and
 * write through AppDatabase. The constructor makes items and displayedItems the same LinkedList,
 * so edits made through displayedItems are exactly what getItemCount and onBindViewHolder read.
 * Refreshes go through activity.getAdapter().notifyDataSetChanged() rather than this instance
 * directly. The edit methods wrap their work in try/catch and swallow failures such as an
 * out-of-range position (setLikeCount only logs), so callers get no signal when an edit fails.
 */
package app.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.KnowledgeFeedReshareAuthors;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.LongJsonVODownloadsDb;
import com.cysaro.ijp.R;
import app.data.AppDatabase;
import app.notification.AppSession;

import java.util.LinkedList;
import java.util.List;

public class CmsListAdapter extends RecyclerView.Adapter<CmsListAdapter.CmsViewHolder> {

    /**
     * Points to the same list object as items (see constructor); every position argument below
     * indexes into it.
     */
    public LinkedList<DataVO> displayedItems;

    public LinkedList<DataVO> items;
    public CmsListActivity activity;

    /**
     * Only activity and listData are kept. listData must really be a LinkedList or the cast throws
     * ClassCastException, and it is used directly rather than copied, so the caller's list and the
     * adapter's list are one object.
     */
    public CmsListAdapter(CmsListActivity activity, Context context, int cmsId,
                          List<DataVO> listData, AppVO appData) {

        this.activity = activity;
        this.items = (LinkedList<DataVO>) listData;
        this.displayedItems = this.items;

    }

    /**
     * Reconciles the shown list with dbList. Once activity.newContentCounter reaches 10, both
     * activity.mainList and displayedItems are cleared instead and a refresh is requested.
     * Otherwise each shown item found in dbList by cid is swapped in place for the dbList copy,
     * and shown items missing from dbList are dropped. dbList items that are neither shown nor in
     * serverList are then appended. Example: shown [A, B], dbList [B2, C] where B2 shares B's cid,
     * serverList empty: B becomes B2, A is removed, C is added, giving [B2, C]. The merge branch
     * requests no refresh itself.
     */
    public void mergeData(LinkedList<DataVO> dbList,LinkedList<DataVO> serverList) {
        try {
            if (activity.newContentCounter >= 10) {
                activity.mainList.clear();
                displayedItems.clear();

                if (activity.getAdapter() != null) {
                    activity.getAdapter().notifyDataSetChanged();
                }
            } else {
                LinkedList<DataVO> listRemove = new LinkedList<>();

                for (int i = 0; i < displayedItems.size(); i++) {
                    if (Utils.containsCid(dbList, displayedItems.get(i).getCid())) {
                        try {
                            for (int j = 0; j < dbList.size(); j++) {
                                if (dbList.get(j).getCid().equals(displayedItems.get(i).getCid())) {

                                    // Removing then inserting at index i replaces the entry
                                    // without shifting later items, so the loop index stays valid.
                                    displayedItems.remove(i);
                                    displayedItems.add(i, dbList.get(j));
                                    break;
                                }
                            }
                        } catch (Exception ex) {

                        }
                    } else {
                        // Removals are collected and applied after the scan, since removing inside
                        // the loop would shift indices and skip the following item.
                        listRemove.add(displayedItems.get(i));
                    }
                }

                for (int i = 0; i < listRemove.size(); i++) {
                    displayedItems.remove(listRemove.get(i));
                }
                for (int i = 0; i < dbList.size(); i++) {
                    // serverList works as an exclusion list: a db item whose cid is already among
                    // the server results is not appended even when it is not shown.
                    if (!Utils.containsCid(displayedItems, dbList.get(i).getCid()) && (!Utils.containsCid(serverList, dbList.get(i).getCid()))) {
                        displayedItems.add(dbList.get(i));
                    }
                }
            }


        } catch (Exception ex) {

        }


    }

    /**
     * Acts only while the static CmsListActivity.isBookmarkView flag is set. After removing pos it
     * shows the no-bookmarks message once the list is empty, and otherwise hides the status text.
     */
    public void removeBookmark(int pos) {
        try {
            if (CmsListActivity.isBookmarkView) {
                displayedItems.remove(pos);
                activity.getAdapter().notifyDataSetChanged();

                if (activity.getAdapter().getSize() == 0) {
                    activity.showStatusMessage(activity.getResources().getString(R.string.no_bookmarkedContents_available));
                } else {
                    activity.statusInfoText.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reads items, which is the same list as displayedItems, so removals made through
     * displayedItems show up here at once.
     */
    public int getSize() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CmsViewHolder holder, int position) {
        // Only the title text is bound; position indexes the same list that the edit methods
        // change.
        holder.titleView.setText(items.get(position).getText());
    }

    @NonNull
    @Override
    public CmsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; passing parent
        // still lets the layout params from the XML apply.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cms_quiz_layout, parent, false);
        return new CmsViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the title TextView (R.id.name) so binding a row needs no view lookup.
     */
    public static class CmsViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public CmsViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.name);

            ImageView imageView = itemView.findViewById(R.id.image);
        }
    }

    /**
     * Deletes the inbox_cache_table record matching this item's inbox id on the _cid column, then
     * drops the row. The database call must come first because it reads the entry at position,
     * which the removal would change.
     */
    public void deleteInboxItem(int position) {
        try {
            AppDatabase.getInstance().deleteRecord(displayedItems.get(position).getInbox_id(),
                    "inbox_cache_table", "_cid");
            displayedItems.remove(position);

            activity.getAdapter().notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    public void setCommentCount(int pos, int commentCount) {
        try {
            Utils.logMessage("e", "refereshCommentsData", "setting data");
            // Updates the in-memory item only; nothing is written to the database here.
            displayedItems.get(pos).setComments(commentCount);
            activity.getAdapter().notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }

    /**
     * Stores a like count for the item at pos and persists it. Negative counts are clamped, so -3
     * becomes 0. The record to persist is chosen in priority order: the downloads-database copy,
     * else the cached long JSON copy (each only when its stored cid matches case-insensitively),
     * else the displayed item itself. That record is saved under its cid; the stored content is
     * then read back, given that record's like count, and written with updateContent.
     */
    public void setLikeCount(int pos, int count) {
        try {
            Utils.logMessage("d", "refereshLikesData", "setting data");
            DataVO dataVO = null;

            if (count < 0) {
                count = 0;
            }

            displayedItems.get(pos).setLikes(count);
            activity.getAdapter().notifyDataSetChanged();

            dataVO = new DataVO();
            LongJsonVODownloadsDb objDownLoadData = AppDatabase.getInstance().getDownloadedContent(
                    displayedItems.get(pos).getCid());
            // Both lookups run up front, but the downloads copy wins when both exist.
            LongJsonVO objData = AppDatabase.getInstance().getCachedContent(displayedItems.get(pos).getCid());

            //If its downloads db data provided do this
            if (objDownLoadData != null &&
                    objDownLoadData.getCidFromDB().equalsIgnoreCase(displayedItems.get(pos).getCid())) {
                // Besides being persisted, the downloads copy goes into the session data store.
                // remove(dataVO) drops the first element equal to it, and the copy is then
                // appended at the end.
                try {
                    dataVO = objDownLoadData.fnGetDataVO();

                    LinkedList<DataVO> listData = AppSession.getInstance().getDataStore().getMap();

                    if (Utils.containsCid(listData, dataVO.getCid())) {
                        listData.remove(dataVO);
                        listData.add(dataVO);
                    } else {
                        listData.add(dataVO);
                    }
                } catch (Exception ex) {
                }
            }
            //if its long json cache db data provided do this
            else if (objData != null &&
                    objData.getCidFromDB().equalsIgnoreCase(displayedItems.get(pos).getCid())) {
                try {
                    // Same store update as the downloads branch, using the cached long JSON copy.
                    dataVO = objData.fnGetDataVO();
                    LinkedList<DataVO> listData = AppSession.getInstance().getDataStore().getMap();

                    if (Utils.containsCid(listData, dataVO.getCid())) {
                        listData.remove(dataVO);
                        listData.add(dataVO);
                    } else {
                        listData.add(dataVO);
                    }
                } catch (Exception ex) {

                }
            } else {
                // Neither stored copy matched, so the displayed item, which already carries the
                // new count, is persisted.
                dataVO = displayedItems.get(pos);
            }

            AppDatabase.getInstance().saveContentData(dataVO.getCid(), dataVO);

            // The record read back keeps its other fields; only its likes are replaced with
            // dataVO's value before updateContent writes it.
            DataVO dataVoCache = AppDatabase.getInstance().getContentData(dataVO.getCid());
            dataVoCache.setLikes(dataVO.getLikes());

            AppDatabase.getInstance().updateContent(dataVO.getCid(), dataVoCache);
        } catch (Exception ex) {
            Utils.logMessage("e", "CMSListAdapter", "refereshLikesData: ");
        }
    }

    /**
     * Maintains the reshare-author list for the item at position and shows its size as the plus
     * count. Nothing happens when the item's feed author is the current session user. With
     * isIncreament true, the current user is appended unless already listed by user id; with
     * false, the list is saved back unchanged. Example: two stored authors and a new viewer give
     * "3"; if the viewer was already one of them, "2".
     */
    public void updateAlsoSeenBy(int position, boolean isIncreament) {
        Utils.logMessage("d", "inside alsoSeenByCount", "setting data");
        try {
            String feedId = displayedItems.get(position).getFeed_id();
            String cid = displayedItems.get(position).getCid();

            if (!displayedItems.get(position).getFeedAuthorUserId().equals(
                    AppSession.getInstance().getUserId())) {
                List<KnowledgeFeedReshareAuthors> reshareList =
                        AppDatabase.getInstance().getReshareAuthors(cid);

                // add the current user if not already listed
                if (isIncreament) {
                    boolean isExist = false;
                    // The loop has no break; it only needs to know whether any entry matches.
                    for (int i = 0; i < reshareList.size(); i++) {
                        if (reshareList.get(i).getUserId().equals(AppSession.getInstance().getUserId())) {
                            isExist = true;
                        }
                    }

                    if (!isExist) {
                        KnowledgeFeedReshareAuthors objUser = new KnowledgeFeedReshareAuthors();
                        objUser.setUserId(AppSession.getInstance().getUserId());
                        objUser.setUserName(AppSession.getInstance().getMetaVO().getUserVO().getName());
                        objUser.setUserProfileUrl(AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image());

                        reshareList.add(objUser);
                    }
                }

                // Saved under both feedId and cid whether or not the user was added.
                AppDatabase.getInstance().saveReshareAuthors(feedId, cid, reshareList);

                displayedItems.get(position).setUserPlusCount("" + reshareList.size());
                activity.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Flips the stored bookmark flag between 1 and 0 for the item's cid. The list itself does not
     * change, so the refresh only rebinds rows.
     */
    public void toggleBookmark(int position) {
        try {
            if (AppDatabase.getInstance().isBookmarked(displayedItems.get(position).getCid())) {
                AppDatabase.getInstance().setBookmarkState(displayedItems.get(position).getCid(), 0);
            } else {
                AppDatabase.getInstance().setBookmarkState(displayedItems.get(position).getCid(), 1);
            }

            activity.getAdapter().notifyDataSetChanged();
        } catch (Exception ex) {

        }
    }
}
