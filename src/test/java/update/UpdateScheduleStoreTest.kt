/*
 * Checks how UpdateScheduleStore turns the settings file into a Schedule and decides when a check
 * is due. Settings are written as key=value lines into a temporary directory and read back through
 * readSchedule. isDue and nextRunTime take the schedule, the last run and the current time, so
 * every case is traced with fixed UTC instants.
 */
package update

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import update.UpdateScheduleStore.Schedule

class UpdateScheduleStoreTest {
    private val dir: File = Files.createTempDirectory("schedule").toFile()

    /**
     * Each call overwrites the settings file, so one directory serves every case in a test.
     */
    private fun scheduleOf(settings: String): Schedule {
        File(dir, UpdateScheduleStore.SETTINGS_FILE_NAME).writeText(settings)
        return UpdateScheduleStore.readSchedule(dir)
    }

    private fun at(text: String): ZonedDateTime = ZonedDateTime.parse(text)

    @Test
    fun `readSchedule takes valid settings and reads anything else as off`() {
        // With no settings file written yet, the schedule is Off.
        assertEquals(Schedule.Off, UpdateScheduleStore.readSchedule(dir))
        assertEquals(Schedule.Every(6), scheduleOf("mode=every\neveryHours=6\n"))
        assertEquals(Schedule.Daily(3, 5), scheduleOf("mode=daily\ndailyAt=03:05\n"))
        // Each of these falls back to Off: 169 and 0 hours are rejected while 6 is accepted,
        // dailyAt needs two hour digits and an hour below 24, and an unknown mode is rejected.
        for (off in listOf("mode=every\neveryHours=169", "mode=every\neveryHours=0", "mode=daily\ndailyAt=3:00",
                "mode=daily\ndailyAt=24:00", "mode=weekly\neveryHours=6")) {
            assertEquals(Schedule.Off, scheduleOf(off), off)
        }
    }

    @Test
    fun `every is due once its hours have passed`() {
        val last = Instant.parse("2026-05-20T10:00:00Z")
        // The boundary is inclusive. With the last run at 10:00, Every(2) is not due at 11:59:59
        // but is due at 12:00:00 exactly.
        assertFalse(UpdateScheduleStore.isDue(Schedule.Every(2), last, at("2026-05-20T11:59:59Z")))
        assertTrue(UpdateScheduleStore.isDue(Schedule.Every(2), last, at("2026-05-20T12:00:00Z")))
        assertFalse(UpdateScheduleStore.isDue(Schedule.Off, last, at("2030-01-01T00:00:00Z")))
    }

    @Test
    fun `daily is due once the set time has passed since the last run, even days later`() {
        val daily = Schedule.Daily(3, 0)
        val last = Instant.parse("2026-05-04T02:00:00Z")
        // The last run at 02:00 came before that day's 03:00, so 03:00 on the 4th is already owed
        // and the check is due at 01:00 on the 5th.
        assertTrue(UpdateScheduleStore.isDue(daily, last, at("2026-05-05T01:00:00Z")))
        // The last run at 03:30 came after that day's 03:00, so the next slot is 03:00 on the 5th,
        // and 02:59 is still early.
        assertFalse(UpdateScheduleStore.isDue(daily, Instant.parse("2026-05-04T03:30:00Z"), at("2026-05-05T02:59:00Z")))
        // Several missed days still leave the check due.
        assertTrue(UpdateScheduleStore.isDue(daily, last, at("2026-05-09T12:00:00Z")))
    }

    @Test
    fun `nextRunTime is the set time after the last run`() {
        val last = Instant.parse("2026-05-04T10:00:00Z")
        // The last run at 10:00 is past 03:00, so Daily(3, 0) rolls to the next day. Daily(23, 0)
        // stays on the same day at 23:00, and Every(6) adds six hours to reach 16:00.
        assertEquals(at("2026-05-05T03:00:00Z"), UpdateScheduleStore.nextRunTime(Schedule.Daily(3, 0), last, ZoneOffset.UTC))
        assertEquals(at("2026-05-04T23:00:00Z"), UpdateScheduleStore.nextRunTime(Schedule.Daily(23, 0), last, ZoneOffset.UTC))
        assertEquals(at("2026-05-04T16:00:00Z"), UpdateScheduleStore.nextRunTime(Schedule.Every(6), last, ZoneOffset.UTC))
    }
}
