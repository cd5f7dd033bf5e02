/*
 * Turns a list of step entries into three display rows: the latest tested step before the active
 * one, the active step, and the nearest step after it. build chooses the entries, and Row derives
 * the caption, title, detail, icon and accessible description for each. The transparency helpers
 * map a percent to a background alpha.
 */
package com.daldevia.cgsapp;

import java.util.List;

/** Pure data for the three-row floating queue. */
final class ContinuityQueueRows {
    static final int DEFAULT_TRANSPARENCY = 22;
    static final int MAX_TRANSPARENCY = 95;

    enum Role { PREVIOUS, ACTIVE, NEXT }

    /** Status shapes painted by ContinuityStatusIcon. */
    enum Icon { NONE, ACTIVE, PENDING, PASSED, FAILED, COMPLETE }

    static final class Entry {
        final int index;
        final String lineId;
        final String circuitId;
        final String state;

        Entry(int index, String lineId, String circuitId, String state) {
            this.index = index;
            // Null, empty or the literal string null become a dash; a null state becomes pending.
            this.lineId = text(lineId);
            this.circuitId = text(circuitId);
            this.state = state == null ? "pending" : state;
        }

        /**
         * Only passed and failed count as tested; any other state is still open.
         */
        boolean tested() { return "passed".equals(state) || "failed".equals(state); }
    }

    static final class Row {
        final Role role;
        final Entry entry;
        final String caption;
        final String title;
        final String detail;
        final Icon icon;
        final String accessibleDescription;

        Row(Role role, Entry entry, boolean completed, boolean reviewing) {
            this.role = role;
            this.entry = entry;
            caption = role == Role.PREVIOUS ? "已检测"
                : role == Role.ACTIVE ? "正在检测" : "待检测";
            if (entry == null) {
                title = "—";
                detail = "";
                // An empty active row shows the complete icon once the run is completed; every
                // other empty row shows none.
                icon = role == Role.ACTIVE && completed ? Icon.COMPLETE : Icon.NONE;
                accessibleDescription = role == Role.PREVIOUS ? "暂无已检测项目"
                    : role == Role.NEXT ? "没有待检测项目"
                    : completed ? "本轮已完成" : "暂无正在检测项目";
            } else {
                title = entry.lineId;
                // The displayed number is one-based, so index 0 appears as 1. The previous row
                // also appends a result word, and any state other than passed gets the failed
                // word.
                detail = "第 " + (entry.index + 1) + " 条 · 回路 " + entry.circuitId
                    + (role == Role.PREVIOUS ? " · " + ("passed".equals(entry.state) ? "通过" : "失败") : "");
                // A recorded result takes priority over the role: a passed step in the next row
                // still shows the passed icon.
                icon = "passed".equals(entry.state) ? Icon.PASSED
                    : "failed".equals(entry.state) ? Icon.FAILED
                    : role == Role.ACTIVE ? Icon.ACTIVE : Icon.PENDING;
                String stateDescription = icon == Icon.PASSED ? "已通过"
                    : icon == Icon.FAILED ? "未通过"
                    : icon == Icon.ACTIVE ? "正在检测" : "待检测";
                // While reviewing, each row is described by its position relative to the viewed
                // step instead of by its caption.
                String positionDescription = reviewing
                    ? (role == Role.PREVIOUS ? "上一条"
                        : role == Role.ACTIVE ? "当前查看" : "下一条")
                    : caption;
                accessibleDescription = positionDescription + " · 线号 " + title
                    + " · " + stateDescription + " · " + detail;
            }
        }
    }

    private ContinuityQueueRows() {}

    static Row[] build(List<Entry> steps, int activeIndex, boolean completed) {
        return build(steps, activeIndex, completed, false);
    }

    static Row[] build(List<Entry> steps, int activeIndex, boolean completed, boolean reviewing) {
        Entry previous = null;
        Entry active = null;
        Entry next = null;
        if (steps != null) {
            for (Entry step : steps) {
                // Null entries and negative indexes are skipped.
                if (step == null || step.index < 0) continue;
                // Example with steps 0 passed, 1 pending and 2 pending, and active index 1: active
                // is step 1, previous is step 0 as the highest tested index below 1, and next is
                // step 2 as the lowest untested index above 1. When the run is completed and not
                // reviewing, there is no active or next row, and previous is the highest tested
                // step overall.
                if ((!completed || reviewing) && step.index == activeIndex) active = step;
                if (step.tested() && (completed && !reviewing || activeIndex < 0 || step.index < activeIndex)
                    && (previous == null || step.index > previous.index)) previous = step;
                // While reviewing, the next row may also hold a step that is already tested.
                if ((!completed || reviewing) && (reviewing || !step.tested()) && step.index > activeIndex
                    && (next == null || step.index < next.index)) next = step;
            }
        }
        return new Row[] {
            new Row(Role.PREVIOUS, previous, completed, reviewing),
            new Row(Role.ACTIVE, active, completed, reviewing),
            new Row(Role.NEXT, next, completed, reviewing)
        };
    }

    static int clampTransparency(int percent) {
        return Math.max(0, Math.min(MAX_TRANSPARENCY, percent));
    }

    static int backgroundAlpha(int percent) {
        // Maps the inverse percent onto 0..255: the default 22 gives 199, the maximum 95 gives 13,
        // and 0 gives a fully opaque 255.
        return Math.round((100 - clampTransparency(percent)) * 255f / 100f);
    }

    private static String text(String value) {
        return value == null || value.isEmpty() || "null".equals(value) ? "—" : value;
    }
}
