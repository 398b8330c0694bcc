/*
 * Supplies the English release history as a fixed, in-memory list of ChangelogEntry values, newest
 * release first. Nothing is read from storage or the network: every entry is written out in
 * source, and callers only read the shared list. Each entry pairs a version and build label with
 * short feature lines, each starting with an emoji. List position carries recency, with builds
 * falling from 32 at the head down to 1-3 at the tail. Only the head entry sets isLatest, so
 * adding a release at the front means moving that flag from the old head to the new one.
 */
package dk.bravotix.theoutskirtsplayer.data

/**
 * As a Kotlin object this has one instance per process, and entries is built once, on the object's
 * first access, then shared by every caller. The List type returned by listOf exposes no add or
 * remove operations, so the history cannot be changed through this reference. Adding or editing a
 * release means editing the source here. Because each ChangelogEntry is a data class, two entries
 * with the same version, build, features and flag compare equal.
 */
object ChangelogDataEnglish {
    val entries = listOf(
        ChangelogEntry(
            version = "0.1.0.2",
            build = "32",
            features = listOf(
                "🎲 Fixed random sorting - visual playlist and player now follow the same random order",
                "🔧 Sort functionality made generally available - no longer dependent on experimental features",
                "🔀 Shuffle button for random sorting - generate new random order with one click",
                "⚙️ User setting for sorting - show/hide sorting controls as needed",
                "🎯 Consistent sorting - same order in UI and playback regardless of sort method",
                "📱 Improved user experience - clean separation between sorting and experimental features",
                "🎵 Stable random experience - playlist maintains same order during playback",
                "💡 Smart sorting control - user-friendly setting to show/hide sorting options"
            ),
            isLatest = true
        ),
        ChangelogEntry(
            version = "0.1.0.0",
            build = "31",
            features = listOf(
                "🔔 New notification system - get notified when new songs are added to the server",
                "⏰ Automatic check for new tracks every 2 hours between 08:00-22:00",
                "🎵 Smart baseline system - existing songs not marked as new on first activation",
                "📱 Android notifications with 'Play new tracks' button for direct playback",
                "🌐 Perfect English/Danish grammar - '1 new song has been added' vs 'X new songs have been added'",
                "🧪 Experimental feature - 'Notify on new tracks' setting in experimental features",
                "🔧 Manual test functionality - 'Check for new tracks now' button for instant testing",
                "🔄 Reset baseline button for testing and troubleshooting purposes",
                "⚡ Timeout protection - app no longer hangs on server issues",
                "🛡️ Battery optimized - uses WorkManager with network and battery constraints",
                "📊 Improved startup performance - optimized song loading with faster feeder API",
                "🔗 Correct API endpoint usage - fixed getLatestSongs to get_latest_songs",
                "💾 Persistent setting - notification preference remembered between app sessions",
                "🎯 Intelligent new song detection - compares MD5 hashes for precise identification"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.9",
            build = "30",
            features = listOf(
                "🌐 Complete translation system migration - all UI strings now use the new StringManager system",
                "🔄 Dynamic language switching - language can be changed without app restart",
                "📝 Replaced all context.getString() and stringResource() calls with StringManager.getString()",
                "🎯 Improved user experience - UI updates instantly when changing language",
                "⚡ Faster language switching - no app restart necessary",
                "🔧 Improved string management - centralized string handling",
                "📱 Consistent translation across all UI components",
                "🛠️ Optimized codebase - removed dependency on Android's traditional string resources",
                "🎨 Improved UI responsiveness during language changes",
                "📋 Complete migration of all dialog components to new system"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.8",
            build = "27",
            features = listOf(
                "📁 Updated folder structure - APK files are now organized in separate folders",
                "🏗️ App/Stable - Stable builds for regular use",
                "🧪 App/Dev - Development builds for testing",
                "📚 App/Oldbuilds - Older builds for archiving",
                "🚫 App folder no longer visible in folder browser",
                "🔀 Branch Preference (Experimental) - Choose which branch to follow",
                "✅ Stable - Only check stable branch for updates",
                "🚧 Development - Check both stable and development branches",
                "⚙️ Only available when 'Experimental Features' is enabled",
                "⚠️ Development builds may be unstable",
                "📋 Improved build navigation - Builds are now organized in expandable lists",
                "🗂️ Separate sections for Stable, Development and old builds",
                "👁️ Better overview of available builds",
                "🏷️ Clear indication of build type and status",
                "🔧 Enhanced update system - Support for multiple build branches",
                "💾 DataStore integration - Branch preference stored locally",
                "🎯 Intelligent update checks - Checks relevant folders based on settings",
                "🐛 App folder no longer visible in music browser",
                "⚡ Improved error handling for update checks"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.7",
            build = "26",
            features = listOf(
                "🎵 No automatic song selection on startup - app no longer remembers last song on startup",
                "🎯 No song is automatically selected when app starts",
                "🎮 Playback only starts with explicit user action",
                "👤 User has full control over what plays",
                "⏭️ Improved 'Next' and 'Previous' functionality - consistent behavior in app and notification",
                "🔄 'Next' and 'previous' buttons now work the same in app and notification",
                "▶️ Playback starts automatically when switching songs",
                "⚡ Resolved timing issues with Media3 queue and playback",
                "🌐 Language change without interruption - language change no longer interrupts playback",
                "💾 Saves playback state (song, position, playing state) during language change",
                "🔄 Reloads UI with new language without restarting the app",
                "🎵 Restores playback state after language change",
                "⚡ Much faster transition than previous restart",
                "🛠️ Improved state management - better handling of playback state",
                "🔧 Optimized language change - new function that preserves playback during language change",
                "⏱️ Timing optimization - resolved issues with Media3 queue and playback",
                "🐛 Fixed issue where app automatically selected and started playback on startup",
                "🔘 Resolved problem where 'next' in app didn't start playback",
                "🌐 Fixed language change that interrupted playback",
                "✨ Improved user experience when switching songs"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.6",
            build = "25",
            features = listOf(
                "🎮 Restored settings player minimization - player now automatically minimizes when going to settings",
                "📏 Player minimizes to 25% of screen height when settings menu opens",
                "🔄 When leaving settings, player returns to its previous size",
                "⚡ Smooth animation with 300ms transition for better user experience",
                "💾 Saves user's chosen player size when going to settings",
                "📱 Restores correct size when leaving settings",
                "🔧 Updates saved size when user manually changes player size",
                "📱 Responsive update dialog - increased dialog height from 35% to 60% on small phones",
                "📏 Increased dialog height from 35% to 45% on normal phones",
                "🎨 Adjusted text size and button height for better visibility",
                "📜 Scrollable dialog - all content is now accessible regardless of screen size",
                "🔄 Scroll only appears when necessary",
                "🔮 Future-proof solution that handles additional content",
                "📱 Optimized UI for small devices - reduced padding from 24dp to 20dp on small phones",
                "⚡ Smaller spacing between elements to save space",
                "🔘 Larger buttons (44dp) that are easier to tap",
                "🎨 Animated player size - implemented smooth animation for player size changes",
                "🛠️ Improved state management - better handling of player size state",
                "📐 Responsive design - optimized UI for all device sizes",
                "🐛 Restored functionality to minimize player when going to settings",
                "📱 Fixed issue where update dialog was too small on small phones",
                "🔘 Resolved problem where buttons in update dialog weren't visible",
                "✨ Improved user experience on small devices"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.3",
            build = "22",
            features = listOf(
                "🔧 Complete redesign of telemetry system for precise playtime measurement",
                "⏱️ Implemented incremental play timer that only tracks playtime since last event",
                "🎵 Play segments start at play/resume/seek and stop at pause/complete/stop",
                "🚫 Eliminated double-counting and accumulation of playtime",
                "⏸️ Pause time no longer counts as playtime",
                "📊 Each pause/complete sends only incremental playtime since last event",
                "🔄 Resume starts new timer from zero",
                "🎯 Seek operations start new play segments for correct time-tracking",
                "🛡️ Prevents false pause events during song switching",
                "✅ Correct handling of natural song completion vs manual skip",
                "🔒 Backend validation prevents double-registration within 5 seconds",
                "📈 Accurate playtime reporting: first pause only since start, second pause only since resume",
                "🎼 Stop events (song switch) send total session playtime",
                "⏯️ Pause/complete events send only incremental playtime",
                "🔍 Extended debug logging for telemetry validation",
                "🗄️ PHP backend accepts duration from both play_stop and play_complete events"
            )
        ),
        ChangelogEntry(
            version = "0.0.9.1",
            build = "20",
            features = listOf(
                "💬 Improved comment workflow - dialog no longer closes when sending comments",
                "🔄 Comment field automatically resets after submission",
                "📱 Dialog switches to 'All feedback' tab to show the new comment",
                "🎯 User experience is now more intuitive and efficient",
                "📝 Optimized comment interface - comment field always starts empty",
                "⚡ Makes it faster to write new comments without deleting old text",
                "💾 Previous settings (alias/privacy) are still saved automatically",
                "🔧 Fixed anonymous display - resolved 'null' problem in comment lists",
                "👤 Both real NULL and text string 'null' now display as 'anonymous'",
                "🌐 Consistent handling across all feedback displays",
                "📊 Improved data integrity for existing comments",
                "🔇 Removed regular WiFi status logging for less noise in logs",
                "🛠️ Improved null-value handling in database/API communication"
            )
        ),
        ChangelogEntry(
            version = "0.0.8",
            build = "18",
            features = listOf(
                "📏 Increased minimum player size on Android TV from 40% to 45% for better visibility",
                "🖱️ Implemented double-click toggle functionality with intelligent toggle logic",
                "⚡ Double-click on player area toggles between maximized (80%) and saved size",
                "📱 Double-click on tabs minimizes player to saved size (all devices)",
                "🎯 Toggle logic detects if player is maximized (>75%) and switches accordingly",
                "🔧 Fixed double-click navigation compatibility with all input methods",
                "⌨️ Hybrid solution combines onClick for single-click and detectTapGestures for double-click",
                "🎮 Single-click works with keyboard, remote, mouse and touch",
                "🖱️ Double-click works only with mouse and touch (as expected)",
                "📺 Tab navigation works correctly with remote and keyboard",
                "🎨 Responsive size control improves user experience on all devices",
                "🌐 Cross-platform compatibility: Android TV, tablets, phones and desktop",
                "📐 Fixed update dialog size on Android TV - now uses same dialog as app startup"
            )
        ),
        ChangelogEntry(
            version = "0.0.8",
            build = "16",
            features = listOf(
                "🔄 Autoplay for Cast playback implemented",
                "📡 Cast autoplay now works correctly on all devices",
                "🎵 Autoplay setting synchronized between UI and service",
                "⚡ Telemetry double-counting problem resolved",
                "📊 Duration statistics now based only on play_stop events",
                "🔧 Eliminated double duration for songs played to completion",
                "📈 Improved statistics accuracy for both Cast and local playback",
                "🔗 Clickable navigation links in statistics dashboard",
                "📱 Device statistics now show separate app vs Cast playtime",
                "🎯 Song names link to detailed song statistics",
                "🖥️ Device names link to detailed device statistics"
            )
        ),
        ChangelogEntry(
            version = "0.0.7",
            build = "15",
            features = listOf(
                "📊 Complete telemetry system implemented",
                "🎵 Playback statistics sent to server",
                "📈 Dashboard with real-time statistics and analytics",
                "🔐 Password-protected admin interface",
                "💾 MySQL database for telemetry data storage",
                "📱 Device and song statistics tracking",
                "🎯 Completion percentage and playtime recording",
                "📡 Cast vs local playback differentiation",
                "🗂️ Folders filtered to only show those with MP3 files",
                "🧹 Code cleanup - removed Cast diagnostics and legacy code",
                "🔧 Telemetry double-registration and timing issues fixed"
            )
        ),
        ChangelogEntry(
            version = "0.0.6",
            build = "13-14",
            features = listOf(
                "📡 Complete Google Cast integration implemented",
                "🎵 Cast button in player with device dialog and connection",
                "🖼️ Cover art on Cast devices via local HTTP server",
                "⏭️ Autoplay to next song during Cast playback",
                "📍 Real-time position tracking and scrubber control",
                "🌊 Waveform generation and display during Cast",
                "🔄 Fresh cover art fetching on song change",
                "🔐 MD5 hash for unique image IDs (no collisions)",
                "⚡ Proper HTTP protocol with CORS support",
                "🛠️ Concurrent job management for waveform generation",
                "📱 Improved UI spacing between Cast and Settings buttons",
                "🌐 Full Danish/English localization of Cast features",
                "🎚️ Scrubber type persistence implemented",
                "⚙️ Cast system simplified to custom receiver only"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "12",
            features = listOf(
                "📋 App information with version, build and date",
                "📝 Changelog functionality added",
                "🔧 Settings refactored to correct structure"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "11",
            features = listOf(
                "🔄 App restart synchronization implemented",
                "🎵 Music service preserves state on app restart",
                "📱 UI automatically syncs with player state"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "10",
            features = listOf(
                "📜 Auto-scroll in lyrics viewer",
                "🎯 Follow automatically button with visual feedback",
                "⚡ Smooth scrolling to current line",
                "🔧 Improved lyrics performance with LazyColumn"
            )
        ),
        ChangelogEntry(
            version = "0.0.4",
            build = "9",
            features = listOf(
                "🔤 Special characters in filenames supported",
                "📂 Improved handling of &, +, # in both root and subfolders",
                "🎵 SRT files now found correctly in all folders",
                "🐛 Bug fixes in URL encoding"
            )
        ),
        ChangelogEntry(
            version = "0.0.3",
            build = "7-8",
            features = listOf(
                "🎤 SRT lyrics support implemented",
                "📝 Automatic lyrics loading from SRT files",
                "⏰ Time-synchronized text display",
                "🔍 Comprehensive debug logging added"
            )
        ),
        ChangelogEntry(
            version = "0.0.2",
            build = "4-6",
            features = listOf(
                "🌐 Complete internationalization (Danish/English)",
                "🏳️ Automatic language detection based on system",
                "🇩🇰 Danish flag icons and language selector",
                "🔄 Automatic app restart on language change",
                "🎨 Dark/Light theme support"
            )
        ),
        ChangelogEntry(
            version = "0.0.1",
            build = "1-3",
            features = listOf(
                "🎵 Basic music player functionality",
                "📱 Material Design 3 UI",
                "⭐ Favorites system",
                "📂 Folder browsing from server",
                "🔊 Waveform visualization",
                "🎚️ Player controls (play, pause, skip)",
                "🎨 Cover art display",
                "🔄 Shuffle and autoplay functions"
            )
        )
    )
}
