package update

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Properties

/**
 * When the node checks for updates on its own. The schedule lives in a small settings file beside the node, so the
 * `ratel-node-update` command can change it without restarting anything and the node picks the change up within a
 * minute.
 */
object UpdateScheduleStore {
    const val SETTINGS_FILE_NAME = "update-settings.properties"
    const val STATE_FILE_NAME = "update-state.properties"

    /** The least and the most a schedule can be set to, in hours (one to seven days). */
    val hoursRange: IntRange = 1..168

    /** When and how often the node checks for updates. */
    sealed interface Schedule {
        /** Never checks. */
        data object Off : Schedule

        /** Checks every so many hours. */
        data class Every(val hours: Int) : Schedule

        /** Checks once a day at the given local time. */
        data class Daily(val hour: Int, val minute: Int) : Schedule
    }

    fun describe(schedule: Schedule): String = when (schedule) {
        Schedule.Off -> "off"
        is Schedule.Every -> if (schedule.hours == 1) "every hour" else "every ${schedule.hours} hours"
        is Schedule.Daily -> "once a day at %02d:%02d".format(schedule.hour, schedule.minute)
    }

    /** The schedule currently asked for; Off when there's no valid record of one. */
    fun readSchedule(dir: File): Schedule {
        val props = loadProperties(File(dir, SETTINGS_FILE_NAME)) ?: return Schedule.Off
        // An unknown mode, a missing value or hours outside hoursRange all fall back to Off.
        return when (props.getProperty("mode")) {
            "every" -> props.getProperty("everyHours")?.trim()?.toIntOrNull()
                ?.takeIf { it in hoursRange }
                ?.let { Schedule.Every(it) }
            "daily" -> props.getProperty("dailyAt")?.trim()?.let { DAILY_TIME_PATTERN.matchEntire(it) }
                ?.let { Schedule.Daily(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
            else -> null
        } ?: Schedule.Off
    }

    /** When the last scheduled check ran, or null if it hasn't. */
    fun readLastRun(dir: File): Instant? {
        val props = loadProperties(File(dir, STATE_FILE_NAME)) ?: return null
        // A missing or non-numeric value reads as no last run, which the scheduler treats as a
        // fresh start.
        return Instant.ofEpochMilli(props.getProperty("lastRun")?.toLongOrNull() ?: return null)
    }

    fun writeLastRun(dir: File, whenRun: Instant) {
        val props = Properties()
        props.setProperty("lastRun", whenRun.toEpochMilli().toString())
        FileUtils.writeAtomically(File(dir, STATE_FILE_NAME)) { props.store(it, null) }
    }

    fun clearState(dir: File) {
        // With the state gone, the next readLastRun returns null.
        File(dir, STATE_FILE_NAME).delete()
    }

    /**
     * Whether a check is due. For Every that's once that many hours have passed since the last one; for Daily it's
     * when the most recent pass of the set time comes after the last check, so a check missed while the node was down
     * runs once as soon as the node is back, even if more than a day has passed.
     */
    fun isDue(schedule: Schedule, lastRun: Instant, now: ZonedDateTime): Boolean = when (schedule) {
        Schedule.Off -> false
        is Schedule.Every ->
            !now.toInstant().isBefore(lastRun.plus(Duration.ofHours(schedule.hours.toLong())))
        is Schedule.Daily -> {
            val today = now.toLocalDate().atTime(schedule.hour, schedule.minute).atZone(now.zone)
            // Before today's set time, the most recent pass is yesterday's. With 03:00 set and now
            // 01:00 on the 5th, that pass is 03:00 on the 4th, so a last run at 02:00 on the 4th
            // makes a check due.
            val mostRecentPass = if (now.isBefore(today)) today.minusDays(1) else today
            mostRecentPass.toInstant().isAfter(lastRun)
        }
    }

    /** When the next check falls due, for reporting what to expect. */
    fun nextRunTime(schedule: Schedule, lastRun: Instant, zone: ZoneId): ZonedDateTime? = when (schedule) {
        Schedule.Off -> null
        is Schedule.Every -> lastRun.plus(Duration.ofHours(schedule.hours.toLong())).atZone(zone)
        is Schedule.Daily -> {
            val next = lastRun.atZone(zone).toLocalDate().atTime(schedule.hour, schedule.minute).atZone(zone)
            // The next check is the set time on the last run's date, or the day after if that time
            // isn't later than the last run. With a last run at 10:00 and 03:00 set, that gives
            // 03:00 the next day.
            if (next.toInstant().isAfter(lastRun)) next else next.plusDays(1)
        }
    }

    /**
     * Only two-digit HH:MM from 00:00 to 23:59 matches, so "3:00" or "24:00" reads as Off.
     */
    private val DAILY_TIME_PATTERN = Regex("""^([01]\d|2[0-3]):([0-5]\d)$""")

    private fun loadProperties(file: File): Properties? {
        if (!file.isFile) return null
        // A file that can't be read or parsed counts the same as a missing one.
        return runCatching {
            Properties().apply { file.inputStream().reader(Charsets.UTF_8).use(::load) }
        }.getOrNull()
    }
}
