/*
 * Builds the Money Picture card from the stored month entries. It picks the entry for thisMonth
 * and counts the rest. Its two callbacks only write shared state: editing stores the current month
 * key, and history sets a flag.
 */
package com.beltenix.pads.ui.life

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.beltenix.pads.data.db.MoneyPictureEntity

/** The Money Picture — this month's entry plus the number of other months. */
internal class MoneyItem(
    private val thisMonth: String,
    private val money: State<List<MoneyPictureEntity>>,
    private val editingMoney: MutableState<String?>,
    private val showMoneyHistory: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading money.value here subscribes this composable to the list, so a new list
        // recomputes both values below.
        money.value.let { months ->
            val currentMonth =
                months.firstOrNull { it.monthKey == thisMonth }
            // Counts every entry whose key differs from thisMonth. With three entries, one of them
            // for thisMonth, the count is 2. If two entries share thisMonth, only the first is
            // shown and neither is counted.
            val pastMonthsCount =
                months.count { it.monthKey != thisMonth }
            // Keyed on thisMonth so the lambda is rebuilt and stores the new key when the month
            // changes.
            val onEdit =
                remember(thisMonth) { { editingMoney.value = thisMonth } }
            val onShowHistory =
                remember { { showMoneyHistory.value = true } }
            MoneyCard(
                currentMonth = currentMonth,
                pastMonthsCount = pastMonthsCount,
                onEdit = onEdit,
                onShowHistory = onShowHistory,
            )
        }
    }

}
