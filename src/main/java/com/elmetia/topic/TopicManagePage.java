/*
 * Implements a moderation page for one topic or one reply, chosen by the "type" and "model"
 * entries of the page dictionary. After the base page creates the view, onViewCreated looks up the
 * widgets, attaches click handlers, then fetches manage permissions and calls
 * refreshActionVisibility to show only the actions the current permissions and topic state allow.
 * Each action asks for confirmation, sends one TopicApi request and, on success, updates the local
 * Topic flags, refreshes the visible actions and posts a NotificationCenter notification carrying
 * the model. Topic-only actions read topicModel, which is set only when the page type is 1.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.core.SdkConfig;
import com.elmetia.core.ui.ThrottledClickListener;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.Analytics;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.topic2.DialogUtils;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 帖子管理
 *
 */
public class TopicManagePage extends BasePage {
    //话题
    private Topic topicModel;
    //回复
    private Reply replyModel;
    //举报
    private LinearLayout reportLayout;
    //锁定帖子的布局
    private LinearLayout lockLayout;
    //锁定帖子的标题
    private TextView lockTitle;
    //改变帖子分类的布局和容器
    private LinearLayout categoryLayout;
    /**
     * Filled in bindListeners with one entry per KTBaseInfo.categories element in the same order,
     * so an entry index is also an index into that list.
     */
    private KTLineWrapLayout categoryWrapLayout;
    //置顶的布局和标题
    private LinearLayout topLayout;
    /**
     * Its text is switched between the top and untop labels by refreshActionVisibility according
     * to topicModel.topped.
     */
    private TextView topTitle;
    //精华主题的标题和布局
    private LinearLayout highlightLayout;
    /**
     * Its text is switched between the highlight and unhighlight labels by refreshActionVisibility
     * according to topicModel.highlighted.
     */
    private TextView highlightTitle;
    //副标题
    private TextView sublineText;
    // 推荐到首页容器和布局
    private LinearLayout mainPageInsertLayout;
    /**
     * Its entries are built in bindListeners in step with a parallel list of option items, so
     * entry i maps to the option id at index i.
     */
    private KTLineWrapLayout mainPageInsertWrapLayout;
    //页面类型( 1话题, 其他为回复)
    private int pageType;

    /**
     * The dictionary must hold an Integer under "type" and a matching model under "model": a Topic
     * when the type is 1, otherwise a Reply, so exactly one of topicModel and replyModel is set.
     */
    public TopicManagePage(Context context, Intent intent, HashMap<String, Object> dictionary) {
        super(context, intent, dictionary);
        // The cast unboxes the value, so a missing "type" entry throws a NullPointerException
        // here.
        pageType = (Integer) dictionary.get("type");
        if (pageType == 1) {
            topicModel = (Topic) dictionary.get("model");
        } else {
            replyModel = (Reply) dictionary.get("model");
        }
    }

    /***
     * 改变分类
     * @param categoryId 分类ID
     */
    private void changeCategory(final int categoryId) {
        // Sends the new category for the current topic; the local model is changed only inside the
        // success branch, so a failed request leaves topicModel.category as it was.
        int request = TopicApi.setTopicCategory(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), categoryId, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    topicModel.category = categoryId;
                    Analytics.showToast(R.string.kt_update_success);
                    refreshActionVisibility();
                    // Other pages listening for "kt.categorytopicchange" receive the same Topic
                    // instance this page edited.
                    Notification categoryChangedNotification = new Notification("kt.categorytopicchange");
                    categoryChangedNotification.obj = topicModel;
                    NotificationCenter.post(categoryChangedNotification);
                } else {
                    // On failure the error object is cast to KTError and its description shown;
                    // the same pattern is used by every request in this class.
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        // Registers the request id returned by TopicApi with the base page.
        addRequestTag(request);
    }

    /***
     * 推荐到首页
     * @param type 类型
     */
    private void insertIntoMainPage(final int type) {
        // The type argument is the id of the chosen option from bindListeners: 0 for hot topics, 1
        // for recommended photos, 3 for game video.
        int request = TopicApi.insertHotTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), type, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    // No model field changes on success, so this refresh redraws the same actions;
                    // no notification is posted for this action.
                    refreshActionVisibility();
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Must run before bindListeners and refreshActionVisibility, since both dereference the fields
     * assigned here.
     */
    private void initViews(View contentView) {
        reportLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_report_layout);
        lockLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_lock_layout);
        lockTitle = (TextView) contentView.findViewById(R.id.lanvotec_user_manage_lock_title);
        categoryLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_category_layout);
        topLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_top_layout);
        topTitle = (TextView) contentView.findViewById(R.id.lanvotec_user_manage_top_title);
        highlightLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_highlight_layout);
        highlightTitle = (TextView) contentView.findViewById(R.id.lanvotec_user_manage_highlight_title);
        mainPageInsertLayout = (LinearLayout) contentView.findViewById(R.id.lanvotec_user_manage_main_page_insert_layout);
        categoryWrapLayout = (KTLineWrapLayout) contentView.findViewById(R.id.lanvotec_user_manage_category);
        mainPageInsertWrapLayout = (KTLineWrapLayout)contentView.findViewById(R.id.lanvotec_user_manage_main_page_insert) ;
        sublineText = (TextView) contentView.findViewById(R.id.lanvotec_user_manage_subline);

    }


    /***更新帖子隐藏状态
     *
     ***/
    private void updateCloseButton() {
        // Sends the report request for either the topic or the reply, depending on the page type.
        String objectId;
        if (pageType == 1) {
            objectId = String.valueOf(topicModel.topicId);
        } else {
            objectId = String.valueOf(replyModel.replyId);
        }
        // pageType is passed through as the object kind, so the request carries 1 for a topic and
        // the stored other value for a reply.
        int request = TopicApi.reportTopic(String.valueOf(KTBaseInfo.gameId), objectId, pageType, new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    Notification closeTopicNotification;
                    // Listeners get "kt.reportedtopic" with the Topic or "kt.reportedreply" with
                    // the Reply, matching the object that was reported.
                    if (pageType == 1) {
                        closeTopicNotification = new Notification("kt.reportedtopic");
                        closeTopicNotification.obj = topicModel;
                    } else {
                        closeTopicNotification = new Notification("kt.reportedreply");
                        closeTopicNotification.obj = replyModel;
                    }
                    NotificationCenter.post(closeTopicNotification);
                    // The response can arrive after the page has been released, so enterWithAnim
                    // is only called while the page is still live.
                    if (!isReleased()) {
                        enterWithAnim(getContext());
                    }
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Locks the current topic; on success sets topicModel.locked to true so the lock action flips
     * to unlock on refresh.
     */
    private void updateStatusBarMargin() {
        int request = TopicApi.lockTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.locked = true;
                    refreshActionVisibility();
                    // Lock and unlock both post "kt.locktopicchange"; receivers tell them apart by
                    // reading the locked flag on the attached Topic.
                    Notification lockTopicNotification = new Notification("kt.locktopicchange");
                    lockTopicNotification.obj = topicModel;
                    NotificationCenter.post(lockTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Unlocks the current topic; on success sets topicModel.locked to false, the reverse of
     * updateStatusBarMargin.
     */
    private void flushPendingNotifications() {
        int request = TopicApi.unlockTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.locked = false;
                    refreshActionVisibility();
                    Notification lockTopicNotification = new Notification("kt.locktopicchange");
                    lockTopicNotification.obj = topicModel;
                    NotificationCenter.post(lockTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Tops the current topic; on success sets topicModel.topped to true, which also hides the
     * report action for topics on the next refresh.
     */
    private void getNavigator() {
        int request = TopicApi.topTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.topped = true;
                    refreshActionVisibility();
                    Notification topTopicNotification = new Notification("kt.toptopicchange");
                    topTopicNotification.obj = topicModel;
                    NotificationCenter.post(topTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Untops the current topic; on success sets topicModel.topped to false and posts the same
     * "kt.toptopicchange" name used when topping.
     */
    private void showAddButton() {
        int request = TopicApi.untopTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.topped = false;
                    refreshActionVisibility();
                    Notification topTopicNotification = new Notification("kt.toptopicchange");
                    topTopicNotification.obj = topicModel;
                    NotificationCenter.post(topTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Marks the current topic as highlighted; while highlighted the report action is hidden for
     * topics.
     */
    private void highlightTopic() {
        int request = TopicApi.highlightTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.highlighted = true;// 设置为精华
                    refreshActionVisibility();
                    Notification highlightTopicNotification = new Notification("kt.highlighttopicchange");
                    highlightTopicNotification.obj = topicModel;
                    NotificationCenter.post(highlightTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Removes the highlight; unlike lock and top, this posts a separate
     * "kt.unhighlighttopicchange" name rather than reusing the highlight one.
     */
    private void unhighlightTopic() {
        int request = TopicApi.unhighlightTopic(String.valueOf(KTBaseInfo.gameId), String.valueOf(topicModel.topicId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                cancelLoading();
                if (successful) {
                    Analytics.showToast(R.string.kt_update_success);
                    topicModel.highlighted = false;
                    refreshActionVisibility();
                    Notification unhighlightTopicNotification = new Notification("kt.unhighlighttopicchange");
                    unhighlightTopicNotification.obj = topicModel;
                    NotificationCenter.post(unhighlightTopicNotification);
                } else {
                    KTError errorInfo = (KTError) error;
                    Analytics.showToast(errorInfo.description);
                }
            }
        });
        addRequestTag(request);
    }

    /**
     * Wires every action to a confirmation dialog whose positive button starts the matching
     * request; the category and main-page option lists are built only for topics.
     */
    private void bindListeners() {
        // The report action works for both page types, since updateCloseButton picks topicModel or
        // replyModel itself.
        reportLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateCloseButton();
                    }
                };
                String title = AppContext.getContext().getString(R.string.kt_manage_alert_quarantine_title);
                String message = AppContext.getContext().getString(R.string.kt_manage_alert_quarantine_text);
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
            }
        });

        // The dialog text is chosen from topicModel.locked when the button is tapped, and the
        // action is chosen again from the flag when the dialog is confirmed.
        lockLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the flag at confirmation time: locked calls the unlock request,
                        // unlocked calls the lock request.
                        if (topicModel.locked) {
                            flushPendingNotifications();
                        } else {
                            updateStatusBarMargin();
                        }
                    }
                };

                String title;
                String message;
                if (topicModel.locked) {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_unlock_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_unlock_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_lock_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_lock_text);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
            }
        });

        topLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Topped calls the untop request in showAddButton; not topped calls the
                        // top request in getNavigator.
                        if (topicModel.topped) {
                            showAddButton();
                        } else {
                            getNavigator();
                        }
                    }
                };

                String title;
                String message;
                if (topicModel.topped) {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_untop_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_untop_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_top_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_top_text);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
            }
        });

        // Category and main-page options depend on topicModel, which is null for replies, so they
        // are built only for topics.
        if (pageType == 1) {
            // 准备分类的数据
            ArrayList<KTBaseInfo.TopicCategory> categories = KTBaseInfo.categories;
            ArrayList<String> categoryTextArray = new ArrayList<String>();
            if (categories.size() > 0) {
                // selectIndex tracks the position in categories; each category whose id equals the
                // topic's category sets the selection, so with duplicate ids the last match wins.
                int selectIndex = 0;
                for (KTBaseInfo.TopicCategory category : categories) {
                    categoryTextArray.add(category.name);
                    if (category.id == topicModel.category) {
                        categoryWrapLayout.setSelectIndex(selectIndex);
                    }
                    selectIndex++;
                }
            }
            // setData is called even when there are no categories, so the layout is always given a
            // list, possibly empty. If no category id matches topicModel.category, no selection
            // is set.
            categoryWrapLayout.setData(categoryTextArray);
            categoryWrapLayout.setOnItemClickListener(new KTLineWrapLayout.ItemClickListener() {
                @Override
                public void onItemClick(View view, String text) {
                    // The tapped entry is matched by its displayed text rather than the index
                    // passed in; the first category whose name is a suffix of that text is taken.
                    String desc = ((TextView) view).getText().toString();
                    for (int i = 0; i < categories.size(); i++) {
                        if (desc.endsWith(categories.get(i).name)) {
                            categoryWrapLayout.setSelectIndex(i);
                            // Tapping the topic's current category only moves the selection; a
                            // different category opens the move dialog, and changeCategory runs
                            // only if it is confirmed.
                            if (categories.get(i).id != topicModel.category) {
                                final int categoryId = categories.get(i).id;
                                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        changeCategory(categoryId);
                                    }
                                };
                                String title = AppContext.getContext().getString(R.string.kt_manage_alert_move_title);
                                String message = AppContext.getContext().getString(R.string.kt_manage_alert_move_text);
                                DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
                            }
                            // Stops at the first match so at most one dialog opens per tap.
                            break;
                        }
                    }
                }
            });
            // 准备推荐到首页的内容
            final ArrayList<KTBaseInfo.TopicCategory> optionItems = new ArrayList<KTBaseInfo.TopicCategory>();


            final KTBaseInfo.TopicCategory hotTopics = new KTBaseInfo.TopicCategory();
            hotTopics.name = AppContext.getContext().getString(R.string.kt_manage_option_hot_topics);
            // The ids 0, 1 and 3 are the type values passed to insertIntoMainPage. They are fixed
            // here and do not come from KTBaseInfo.categories.
            hotTopics.id = 0;
            final KTBaseInfo.TopicCategory photosOption = new KTBaseInfo.TopicCategory();
            photosOption.name = AppContext.getContext().getString(R.string.kt_manage_option_recommended_photos);
            photosOption.id = 1;
            final KTBaseInfo.TopicCategory videoOption = new KTBaseInfo.TopicCategory();
            videoOption.name = AppContext.getContext().getString(R.string.kt_manage_option_game_video);
            videoOption.id = 3;

            ArrayList<String> options = new ArrayList<String>();

            // Each option needs its own permission; hot topics needs only "topic_insert_topic" and
            // nothing about the topic itself.
            if(PermissionModel.hasPermission("topic_insert_topic")) {
                options.add(AppContext.getContext().getString(R.string.kt_manage_option_hot_topics));
                optionItems.add(hotTopics);
            }
            // Game video also requires the topic to have a video and the video feature flag to be
            // on.
            if(topicModel.getVideo() != null && SdkConfig.FeatureFlags.isVideoEnabled() && PermissionModel.hasPermission("topic_insert_video")) {
                options.add(AppContext.getContext().getString(R.string.kt_manage_option_game_video));
                optionItems.add(videoOption);
            }
            // Recommended photos requires a non-empty url or at least one image, plus
            // "topic_insert_image". Example: with all three permissions, no video and two images,
            // options become hot topics then recommended photos, with ids 0 and 1.
            if((!TextUtils.isEmpty(topicModel.url) || (topicModel.images != null && topicModel.images.size() > 0 ))&& PermissionModel.hasPermission("topic_insert_image")) {
                options.add(AppContext.getContext().getString(R.string.kt_manage_option_recommended_photos));
                optionItems.add(photosOption);
            }
            // Starts with nothing selected so no option appears chosen before the moderator taps
            // one.
            mainPageInsertWrapLayout.setSelectIndex(-1);
            mainPageInsertWrapLayout.setData(options);
            mainPageInsertWrapLayout.setOnItemClickListener(new KTLineWrapLayout.ItemClickListener() {
                @Override
                public void onItemClick(View view, String item) {
                    String desc = ((TextView) view).getText().toString();
                    // Continuing the example, tapping the recommended photos entry matches at i =
                    // 1, selects index 1 and, once confirmed, calls insertIntoMainPage with type
                    // 1.
                    for (int i = 0; i < optionItems.size(); i++) {
                        if (desc.endsWith(optionItems.get(i).name)) {
                            mainPageInsertWrapLayout.setSelectIndex(i);
                            final int type = optionItems.get(i).id;
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertIntoMainPage(type);
                                }
                            };
                            String title = AppContext.getContext().getString(R.string.kt_manage_alert_insert_mainpage_title);
                            String message = AppContext.getContext().getString(R.string.kt_manage_alert_insert_mainpage_text);
                            DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
                            break;
                        }
                    }

                }
            });
        }

        // Follows the same confirm-then-toggle pattern as lock and top, keyed on
        // topicModel.highlighted.
        highlightLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (topicModel.highlighted) {
                            unhighlightTopic();
                        } else {
                            highlightTopic();
                        }
                    }
                };

                String title;
                String message;
                if (topicModel.highlighted) {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_unhighlight_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_unhighlight_text);
                } else {
                    title = AppContext.getContext().getString(R.string.kt_manage_alert_highlight_title);
                    message = AppContext.getContext().getString(R.string.kt_manage_alert_highlight_text);
                }
                DialogUtils.showConfirmDialog(AppContext.getContext(), title, message, listener, true);
            }
        });
    }

    /**
     * Recomputes the visibility and labels of every action from the page type, the topic flags and
     * PermissionModel; it runs after the permission fetch and after each successful topic change.
     */
    private void refreshActionVisibility() {
        // 副标题是否显示
        if (pageType == 1) {
            // Shows the subline if any topic action can appear. Example: a topic that is not
            // topped, with only "topic_top" granted, makes the second term true, so the subline is
            // visible.
            if ((topicModel.topped && PermissionModel.hasPermission("topic_untop")) || (!topicModel.topped && PermissionModel.hasPermission("topic_top")) || (topicModel.highlighted && PermissionModel.hasPermission("topic_unhighlight")) || (!topicModel.highlighted && PermissionModel.hasPermission("topic_highlight")) || PermissionModel.hasPermission("topic_insert_video") || PermissionModel.hasPermission("topic_insert_image") || PermissionModel.hasPermission("topic_insert_topic")) {
                sublineText.setVisibility(View.VISIBLE);
            } else {
                sublineText.setVisibility(View.GONE);
            }
        } else {
            // Replies never show the subline, because every topic action except report is hidden
            // for them.
            sublineText.setVisibility(View.GONE);
        }
        // 隔离按钮的显示
        if (pageType == 1) {
            // A topic can be reported only while it is neither highlighted nor topped; a reply
            // needs only the "topic_report" permission.
            if (!topicModel.highlighted && !topicModel.topped && PermissionModel.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        } else {
            if (PermissionModel.hasPermission("topic_report")) {
                reportLayout.setVisibility(View.VISIBLE);
            } else {
                reportLayout.setVisibility(View.GONE);
            }
        }
        // 锁帖
        if (pageType == 1) {
            // The label and the permission checked both follow the current locked flag, so a
            // moderator with only "topic_lock" loses the button once the topic is locked.
            if (topicModel.locked) {
                if (PermissionModel.hasPermission("topic_unlock")) {
                    lockTitle.setText(R.string.kt_manage_button_unlock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionModel.hasPermission("topic_lock")) {
                    lockTitle.setText(R.string.kt_manage_button_lock);
                    lockLayout.setVisibility(View.VISIBLE);
                } else {
                    lockLayout.setVisibility(View.GONE);
                }
            }
        } else {
            lockLayout.setVisibility(View.GONE);
        }
        // 改变分类
        if (pageType == 1 && PermissionModel.hasPermission("topic_category")) {
            categoryLayout.setVisibility(View.VISIBLE);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
        // 置顶
        if (pageType == 1) {
            // Mirrors the lock logic: "topic_untop" governs a topped topic, "topic_top" an
            // untopped one.
            if (topicModel.topped) {
                if (PermissionModel.hasPermission("topic_untop")) {
                    topTitle.setText(R.string.kt_manage_button_untop);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionModel.hasPermission("topic_top")) {
                    topTitle.setText(R.string.kt_manage_button_top);
                    topLayout.setVisibility(View.VISIBLE);
                } else {
                    topLayout.setVisibility(View.GONE);
                }
            }
        } else {
            topLayout.setVisibility(View.GONE);
        }
        // 精品
        if (pageType == 1) {
            // Mirrors the lock logic with "topic_unhighlight" and "topic_highlight".
            if (topicModel.highlighted) {
                if (PermissionModel.hasPermission("topic_unhighlight")) {
                    highlightTitle.setText(R.string.kt_manage_button_unhighlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            } else {
                if (PermissionModel.hasPermission("topic_highlight")) {
                    highlightTitle.setText(R.string.kt_manage_button_highlight);
                    highlightLayout.setVisibility(View.VISIBLE);
                } else {
                    highlightLayout.setVisibility(View.GONE);
                }
            }
        } else {
            highlightLayout.setVisibility(View.GONE);
        }
        // 推荐到首页
        if (pageType == 1 && (PermissionModel.hasPermission("topic_insert_topic") || PermissionModel.hasPermission("topic_insert_image") || PermissionModel.hasPermission("topic_insert_video"))) {
            mainPageInsertLayout.setVisibility(View.VISIBLE);
        } else {
            mainPageInsertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds nothing to the base page's view creation; the layout comes from onConfigReady.
     */
    @Override
    protected View createView(Context context) {
        return super.createView(context);
    }

    @Override
    protected void onViewCreated(Context context, View body) {
        // The base class runs first, then widgets are found before listeners are bound, since
        // bindListeners uses those fields.
        super.onViewCreated(context, body);
        initViews(body);
        bindListeners();
        // 加载权限后刷新可见的管理选项
        TopicApi.getManagePermission(String.valueOf(KTBaseInfo.gameId), new KTNetRequestAdapter() {
            @Override
            public void onFinish(KTNetRequest request, boolean successful, Object result, Object error) {
                refreshActionVisibility();
                showContentView();
            }
        });
    }

    /**
     * Adds no handling of its own; every notification goes to the base page.
     */
    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
    }

    @Override
    protected void onConfigReady(PageConfig config) {
        // Sets the layout inflated for the page body, whose ids initViews looks up, along with the
        // page name and the page-view tracking flag.
        super.onConfigReady(config);
        config.layoutRes = R.layout.lanvotec_user_manage_layout;
        config.pageName = "user_manage";
        config.trackPageView = true;
    }

    /**
     * Builds a title bar with a back button and the manage title, read from the context passed in.
     */
    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBackButton = true;
        options.title = context.getResources().getString(R.string.kt_manage_title_manage);
        return TitleBarFactory.createTitleBar(getContext(), this, options);
    }

    /**
     * Only delegates to the base page; no state here depends on start or stop.
     */
    @Override
    public void onStart(Context context) {
        super.onStart(context);
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
    }
}
