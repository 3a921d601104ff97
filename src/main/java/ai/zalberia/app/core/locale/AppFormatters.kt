/*
 * Locale-aware formatting helpers. Each one resolves the locale through currentLocale and builds a
 * new formatter on every call. relativeTime, lastSeen and formatResetLabel compare against the
 * current clock, so their output changes as time passes.
 */
package ai.zalberia.app.core.locale

import ai.zalberia.app.R
import android.content.Context
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

object AppFormatters {
    fun currentLocale(context: Context): Locale {
        val locales = context.resources.configuration.locales
        // Uses the first locale in the resource configuration and falls back to the JVM default
        // only when that list is empty.
        return if (!locales.isEmpty) locales[0] else Locale.getDefault()
    }

    fun dateTimeMedium(context: Context, epochMs: Long): String {
        // Uses a medium date style with a short time style.
        val formatter = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            currentLocale(context),
        )
        return formatter.format(Date(epochMs))
    }

    fun integer(context: Context, value: Int): String {
        return NumberFormat.getIntegerInstance(currentLocale(context)).format(value)
    }

    fun percent(context: Context, value: Int): String {
        // value is a whole percentage, so 42 becomes 0.42 and formats as 42% in English. Negative
        // values clamp to 0, and fraction digits are suppressed.
        return NumberFormat.getPercentInstance(currentLocale(context)).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }.format(value.coerceAtLeast(0) / 100.0)
    }

    fun minutes(context: Context, durationSeconds: Int): String {
        // Rounds up to whole minutes: 61 seconds gives 2 and 0 gives 0. Negative durations clamp
        // to 0.
        val minutes = ceil(durationSeconds.coerceAtLeast(0) / 60.0).toInt()
        return context.getString(
            R.string.common_minutes_short,
            integer(context, minutes),
        )
    }

    fun relativeTime(context: Context, epochMs: Long): String {
        // Future timestamps clamp to 0 and read as just now. Integer division truncates, so 150
        // minutes ago shows 2 hours.
        val minutes = ((System.currentTimeMillis() - epochMs) / 60_000).coerceAtLeast(0L)
        return when {
            minutes < 1L -> context.getString(R.string.common_just_now)
            minutes < 60L -> context.getString(R.string.common_minutes_ago, minutes.toInt())
            minutes < 24L * 60L -> {
                val hours = (minutes / 60).toInt()
                context.getString(R.string.common_hours_ago, hours)
            }
            else -> {
                val days = (minutes / (24L * 60L)).toInt()
                context.getString(R.string.common_days_ago, days)
            }
        }
    }

    fun lastSeen(context: Context, isoTime: String?): String? {
        // A null or malformed ISO-8601 string makes Instant.parse throw, and runCatching turns
        // that into a null result.
        val instant = runCatching { Instant.parse(isoTime) }.getOrNull() ?: return null
        val delta = ChronoUnit.MINUTES.between(instant, Instant.now())
        return when {
            // Anything under 5 minutes, including a future instant with a negative delta, reads as
            // just seen.
            delta < 5L -> context.getString(R.string.common_seen_just_now)
            delta < 60L -> context.getString(R.string.common_last_seen_minutes, delta.toInt())
            delta < 24L * 60L -> context.getString(R.string.common_last_seen_hours, (delta / 60).toInt())
            else -> context.getString(R.string.common_last_seen_days, (delta / (24L * 60L)).toInt())
        }
    }

    fun formatDate(context: Context, epochMs: Long, pattern: String): String {
        // A non-positive epoch yields an empty string instead of a formatted date.
        if (epochMs <= 0L) return ""
        return SimpleDateFormat(pattern, currentLocale(context)).format(Date(epochMs))
    }

    fun shortDateLabel(context: Context, value: String): String {
        return runCatching {
            val input = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val output = SimpleDateFormat("M/d", currentLocale(context))
            // The return inside runCatching exits shortDateLabel itself. A parse failure throws
            // and getOrDefault returns the input unchanged; otherwise a yyyy-MM-dd string becomes
            // month/day without leading zeros.
            val parsed = input.parse(value) ?: return value
            output.format(parsed)
        }.getOrDefault(value)
    }

    fun formatResetLabel(context: Context, resetAtEpochMs: Long): String {
        if (resetAtEpochMs <= 0L) {
            return context.getString(R.string.profile_reset_unavailable)
        }
        val remainingMs = resetAtEpochMs - System.currentTimeMillis()
        // Anything within one minute, including reset times already in the past, shows the
        // less-than-a-minute label.
        if (remainingMs <= 1L * 60L * 1000L) {
            return context.getString(R.string.profile_reset_in_lt_1m)
        }
        // Example: 150 minutes remaining gives totalHours 2 and days 0, so it shows 2 hours 30
        // minutes. A day or more shows the absolute reset date instead.
        val totalMinutes = remainingMs / (60L * 1000L)
        val totalHours = totalMinutes / 60L
        val days = totalHours / 24L
        if (days > 0L) {
            val date = SimpleDateFormat("MMM d, HH:mm", currentLocale(context)).format(Date(resetAtEpochMs))
            return context.getString(R.string.profile_reset_on, date)
        }
        if (totalHours > 0L) {
            val minutes = (totalMinutes % 60L).toInt()
            return context.getString(
                R.string.profile_reset_in_hours_minutes,
                totalHours.toInt(),
                minutes,
            )
        }
        return context.getString(R.string.profile_reset_in_minutes, totalMinutes.toInt())
    }
}
