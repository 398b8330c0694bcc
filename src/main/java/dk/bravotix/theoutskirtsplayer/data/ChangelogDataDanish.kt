/*
 * Holds the app's release history in Danish as one read-only list of ChangelogEntry values, read
 * through the object's entries property. Each entry pairs a version string and a build label with
 * a list of one-line feature notes, and each note starts with an emoji. Entries run from the
 * newest build down to the oldest. Only the first entry sets isLatest to true. The data never
 * changes at runtime and is built once, when the object is first used.
 */
package dk.bravotix.theoutskirtsplayer.data

/**
 * Because this is a Kotlin object, there is exactly one instance, and its property initializer
 * runs once, on first access. The whole list is therefore created lazily and then shared by every
 * caller, with no setup call needed beforehand.
 */
object ChangelogDataDanish {
    /**
     * Entries go newest first, ordered by build from 32 down to 1-3. A version alone does not
     * identify an entry: 0.0.8 appears for builds 18 and 16, and 0.0.5 for builds 12, 11 and 10.
     * The build is a string and may hold a range such as "13-14", so it cannot be read as a single
     * number. Entries from 0.0.6 down leave out isLatest and rely on ChangelogEntry's default for
     * it. A new release belongs at the head, and the previous head's true must change to false so
     * that only one entry is marked latest.
     */
    val entries = listOf(
        ChangelogEntry(
            version = "0.1.0.2",
            build = "32",
            features = listOf(
                "🎲 Fast random-sortering - visuelt playlist og afspiller følger nu samme tilfældige rækkefølge",
                "🔧 Sortering gjort generelt tilgængelig - ikke længere afhængig af eksperimentelle funktioner",
                "🔀 Bland-knap til random-sortering - generer ny tilfældig rækkefølge med ét klik",
                "⚙️ Brugerindstilling for sortering - vis/skjul sorteringskontroller efter behov",
                "🎯 Ensartet sortering - samme rækkefølge i UI og afspilning uanset sorteringsmetode",
                "📱 Forbedret brugeroplevelse - ren adskillelse mellem sortering og eksperimentelle funktioner",
                "🎵 Stabil random-oplevelse - playlisten holder samme rækkefølge under afspilning",
                "💡 Smart sortering-kontrol - brugervenlig indstilling til at vise/skjule sorteringsmuligheder"
            ),
            isLatest = true
        ),
        ChangelogEntry(
            version = "0.1.0.0",
            build = "31",
            features = listOf(
                "🔔 Nyt notifikationssystem - få besked når nye sange tilføjes til serveren",
                "⏰ Automatisk tjek for nye numre hver 2. time mellem 08:00-22:00",
                "🎵 Smart baseline-system - eksisterende sange markeres ikke som nye ved første aktivering",
                "📱 Android-notifikationer med 'Afspil nye numre' knap for direkte afspilning",
                "🌐 Perfekt dansk/engelsk grammatik - '1 ny sang tilføjet' vs 'X nye sange tilføjet'",
                "🧪 Eksperimentel funktion - 'Underret om nye numre' indstilling i eksperimentelle funktioner",
                "🔧 Manuel test-funktionalitet - 'Tjek for nye numre nu' knap til øjeblikkelig test",
                "🔄 Nulstil baseline-knap til test-formål og fejlfinding",
                "⚡ Timeout-beskyttelse - app hænger ikke længere ved server-problemer",
                "🛡️ Batterioptimereret - bruger WorkManager med netværks- og batteri-begrænsninger",
                "📊 Forbedret opstartsydelse - optimeret sang-indlæsning med hurtigere feeder API",
                "🔗 Korrekt API-endpoint brug - fikset getLatestSongs til get_latest_songs",
                "💾 Persistent indstilling - notifikationsindstilling huskes mellem app-sessioner",
                "🎯 Intelligent ny-sang-detektion - sammenligner MD5-hashes for præcis identifikation"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.9",
            build = "30",
            features = listOf(
                "🌐 Komplet oversættelses-system migration - alle UI-strings bruger nu det nye StringManager system",
                "🔄 Dynamisk sprogskift - sprog kan ændres uden app-genstart",
                "📝 Erstattet alle context.getString() og stringResource() kald med StringManager.getString()",
                "🎯 Forbedret brugeroplevelse - UI opdateres øjeblikkeligt ved sprogskift",
                "⚡ Hurtigere sprogskift - ingen app-genstart nødvendig",
                "🔧 Forbedret string management - centraliseret string-håndtering",
                "📱 Konsistent oversættelse på tværs af alle UI-komponenter",
                "🛠️ Optimeret kodebase - fjernet afhængighed af Android's traditionelle string-resources",
                "🎨 Forbedret UI-responsivitet ved sprogskift",
                "📋 Komplet migration af alle dialog-komponenter til nyt system"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.8",
            build = "27",
            features = listOf(
                "📁 Opdateret mappe-struktur - APK-filer er nu organiseret i separate mapper",
                "🏗️ App/Stable - Stabile builds til almindelig brug",
                "🧪 App/Dev - Development builds til test",
                "📚 App/Oldbuilds - Ældre builds til arkivering",
                "🚫 App-mappen vises ikke længere i mappe-browseren",
                "🔀 Branch Preference (Eksperimentel) - Vælg hvilken branch du vil følge",
                "✅ Stable - Tjek kun stable branch for opdateringer",
                "🚧 Development - Tjek både stable og development branches",
                "⚙️ Kun tilgængelig når 'Eksperimentelle funktioner' er aktiveret",
                "⚠️ Development builds kan være ustabile",
                "📋 Forbedret build-navigation - Builds er nu organiseret i fold-ud lister",
                "🗂️ Separate sektioner for Stable, Development og gamle builds",
                "👁️ Bedre oversigt over tilgængelige builds",
                "🏷️ Klar indikation af build-type og status",
                "🔧 Forbedret opdateringssystem - Støtte for flere build-branches",
                "💾 DataStore integration - Branch preference gemmes lokalt",
                "🎯 Intelligent opdateringschecks - Tjekker relevante mapper baseret på indstillinger",
                "🐛 App-mappen vises ikke længere i musik-browseren",
                "⚡ Forbedret fejlhåndtering ved opdateringschecks"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.7",
            build = "26",
            features = listOf(
                "🎵 Ingen automatisk sangvalg ved opstart - appen husker ikke længere sidste sang ved opstart",
                "🎯 Ingen sang vælges automatisk når appen starter",
                "🎮 Afspilning starter kun ved eksplicit brugerhandling",
                "👤 Brugeren har fuld kontrol over hvad der afspilles",
                "⏭️ Forbedret 'Næste' og 'Forrige' funktionalitet - konsistent adfærd i app og notifikation",
                "🔄 'Næste' og 'previous' buttons now work the same in app and notification",
                "▶️ Afspilning starter automatisk ved sangskift",
                "⚡ Løst timing-problemer med Media3 queue og afspilning",
                "🌐 Sprogskift uden afbrydelse - sprogskift afbryder ikke længere afspilning",
                "💾 Gemmer afspilningstilstand (sang, position, afspilningstilstand) ved sprogskift",
                "🔄 Genindlæser UI med det nye sprog uden at genstarte app'en",
                "🎵 Gendanner afspilningstilstanden efter sprogskift",
                "⚡ Meget hurtigere overgang end tidligere genstart",
                "🛠️ Forbedret state management - bedre håndtering af afspilningstilstand",
                "🔧 Optimeret sprogskift - ny funktion der bevarer afspilning ved sprogskift",
                "⏱️ Timing-optimering - løst problemer med Media3 queue og afspilning",
                "🐛 Fikset problem hvor appen automatisk valgte og startede afspilning ved opstart",
                "🔘 Løst problem hvor 'næste' i app ikke startede afspilning",
                "🌐 Fikset sprogskift der afbrød afspilning",
                "✨ Forbedret brugeroplevelse ved sangskift"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.6",
            build = "25",
            features = listOf(
                "🎮 Gendannet indstillinger player minimering - playeren minimeres automatisk når man går til indstillinger",
                "📏 Playeren minimeres til 25% af skærmhøjden når indstillingsmenuen åbnes",
                "🔄 Når man forlader indstillinger vender playeren tilbage til sin tidligere størrelse",
                "⚡ Smooth animation med 300ms overgang for bedre brugeroplevelse",
                "💾 Gemmer brugerens valgte player-størrelse når man går til indstillinger",
                "📱 Genindlæser korrekt størrelse når man forlader indstillinger",
                "🔧 Opdaterer gemt størrelse når brugeren ændrer player-størrelse manuelt",
                "📱 Responsiv opdaterings-dialog - øget dialog-højde fra 35% til 60% på små telefoner",
                "📏 Øget dialog-højde fra 35% til 45% på normale telefoner",
                "🎨 Tilpasset tekst-størrelse og knap-højde for bedre synlighed",
                "📜 Scrollbar dialog - alt indhold er nu tilgængeligt uanset skærmstørrelse",
                "🔄 Scroll vises kun når det er nødvendigt",
                "🔮 Fremtidssikker løsning der håndterer ekstra indhold",
                "📱 Optimeret UI for små enheder - reduceret padding fra 24dp til 20dp på små telefoner",
                "⚡ Mindre spacing mellem elementer for at spare plads",
                "🔘 Større knapper (44dp) der er lettere at trykke på",
                "🎨 Animeret player størrelse - implementeret smooth animation for player-størrelse ændringer",
                "🛠️ Forbedret state management - bedre håndtering af player-størrelse state",
                "📐 Responsiv design - optimeret UI for alle enhedsstørrelser",
                "🐛 Gendannet funktionalitet til at minimere player når man går til indstillinger",
                "📱 Fikset problem hvor opdaterings-dialog var for lille på små telefoner",
                "🔘 Løst problem hvor knapper i opdaterings-dialog ikke var synlige",
                "✨ Forbedret brugeroplevelse på små enheder"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.3",
            build = "22",
            features = listOf(
                "🔧 Komplet redesign af telemetri systemet for præcis spilletids-måling",
                "⏱️ Implementeret incremental play timer der kun tracker spilletid siden sidste event",
                "🎵 Play segments starter ved play/resume/seek og stopper ved pause/complete/stop",
                "🚫 Elimineret dobbelt-tælling og akkumulering af spilletid",
                "⏸️ Pause-tid tælles ikke længere som spilletid",
                "📊 Hver pause/complete sender kun incremental spilletid siden sidste event",
                "🔄 Ved resume starter ny timer fra nul",
                "🎯 Seek operationer starter nye play segments for korrekt tid-tracking",
                "🛡️ Forhindrer falske pause events under sang-skift",
                "✅ Korrekt håndtering af naturlig sang-afslutning vs manuel skip",
                "🔒 Backend validering forhindrer dobbelt-registrering inden for 5 sekunder",
                "📈 Akkurat spilletids-rapportering: første pause kun siden start, anden pause kun siden resume",
                "🎼 Stop events (sang-skift) sender total session spilletid",
                "⏯️ Pause/complete events sender kun incremental spilletid",
                "🔍 Udvidet debug logging for telemetri validering",
                "🗄️ PHP backend accepterer duration fra både play_stop og play_complete events"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.9.1",
            build = "20",
            features = listOf(
                "💬 Forbedret kommentar workflow - dialogen lukker ikke længere når man sender kommentarer",
                "🔄 Kommentarfeltet nulstilles automatisk efter indsendelse",
                "📱 Dialogen skifter til 'All feedback' fanen for at vise den nye kommentar",
                "🎯 Brugeroplevelsen er nu mere intuitiv og effektiv",
                "📝 Optimeret kommentar interface - kommentarfeltet starter altid tomt",
                "⚡ Gør det hurtigere at skrive nye kommentarer uden at slette gammel tekst",
                "💾 Tidligere indstillinger (alias/privacy) gemmes stadig automatisk",
                "🔧 Fikset anonym visning - løst problem med 'null' i kommentarlister",
                "👤 Både rigtige NULL og tekst-strengen 'null' vises nu som 'anonym'",
                "🌐 Konsistent håndtering på tværs af alle feedback-visninger",
                "📊 Forbedret data-integritet for eksisterende kommentarer",
                "🔇 Fjernet regelmæssig WiFi status logging for mindre støj i logs",
                "🛠️ Forbedret null-værdi håndtering i database/API kommunikation"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.8",
            build = "18",
            features = listOf(
                "📏 Øget minimum player størrelse på Android TV fra 40% til 45% for bedre synlighed",
                "🖱️ Implementeret dobbelt-klik toggle funktionalitet med intelligent toggle logik",
                "⚡ Dobbelt-klik på player area toggler mellem maksimeret (80%) og gemte størrelse",
                "📱 Dobbelt-klik på faner minimerer player til gemte størrelse (alle enheder)",
                "🎯 Toggle-logik detekterer om player er maksimeret (>75%) og skifter tilsvarende",
                "🔧 Fikset dobbelt-klik navigation kompatibilitet med alle input-metoder",
                "⌨️ Hybrid løsning kombinerer onClick til enkelt-klik og detectTapGestures til dobbelt-klik",
                "🎮 Enkelt-klik virker med keyboard, fjernbetjening, mus og touch",
                "🖱️ Dobbelt-klik virker kun med mus og touch (som forventet)",
                "📺 Tab navigation fungerer korrekt med fjernbetjening og keyboard",
                "🎨 Responsive størrelses-kontrol forbedrer brugeroplevelse på alle enheder",
                "🌐 Cross-platform kompatibilitet: Android TV, tablets, telefoner og desktop",
                "📐 Fikset opdateringsdialog størrelse på Android TV - nu bruger samme dialog som ved app-opstart"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.8",
            build = "16",
            features = listOf(
                "🔄 Autoplay for Cast afspilning implementeret",
                "📡 Cast autoplay virker nu korrekt på alle enheder",
                "🎵 Autoplay indstilling synkroniseres mellem UI og service",
                "⚡ Telemetri dobbelt-regning problem løst",
                "📊 Duration statistikker baseres nu kun på play_stop events",
                "🔧 Elimineret dobbelt duration for sange spillet helt færdigt",
                "📈 Forbedret statistik nøjagtighed for både Cast og lokal afspilning",
                "🔗 Klikbare navigation links i statistik dashboard",
                "📱 Enheds-statistikker viser nu separat app vs Cast afspilningstid",
                "🎯 Sang-navne linker til detaljerede sang-statistikker",
                "🖥️ Enheds-navne linker til detaljerede enheds-statistikker"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.7",
            build = "15",
            features = listOf(
                "📊 Komplet telemetri-system implementeret",
                "🎵 Afspilningsstatistikker sendes til server",
                "📈 Dashboard med real-time statistikker og analytics",
                "🔐 Password-beskyttet admin interface",
                "💾 MySQL database til lagring af telemetri-data",
                "📱 Enheds- og sang-statistikker tracking",
                "🎯 Completion percentage og afspilningstid registrering",
                "📡 Cast vs lokal afspilning differentiation",
                "🗂️ Mapper filtreret til kun at vise dem med MP3-filer",
                "🧹 Code cleanup - fjernet Cast diagnostik og legacy kode",
                "🔧 Telemetri dobbelt-registrering og timing-problemer løst"
            ),
            isLatest = false
        ),
        ChangelogEntry(
            version = "0.0.6",
            build = "13-14",
            features = listOf(
                "📡 Komplet Google Cast integration implementeret",
                "🎵 Cast button i player med enheds-dialog og forbindelse",
                "🖼️ Cover art på Cast-enheder via lokal HTTP server",
                "⏭️ Autoplay til næste sang ved Cast afspilning",
                "📍 Real-time position tracking og scrubber kontrol",
                "🌊 Waveform generation og visning under Cast",
                "🔄 Fresh cover art hentning ved sang-skifte",
                "🔐 MD5 hash for unikke billede-IDs (ingen kollisioner)",
                "⚡ Proper HTTP protokol med CORS understøttelse",
                "🛠️ Concurrent job management for waveform generation",
                "📱 Forbedret UI spacing mellem Cast og Settings knapper",
                "🌐 Fuld dansk/engelsk lokalisering af Cast funktioner",
                "🎚️ Scrubber type persistence implementeret",
                "⚙️ Cast system simplificeret til kun custom receiver"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "12",
            features = listOf(
                "📋 App information med version, build og dato",
                "📝 Changelog funktionalitet tilføjet",
                "🔧 Settings refaktoriseret til korrekt struktur"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "11",
            features = listOf(
                "🔄 App restart synkronisering implementeret",
                "🎵 Musikservice bevarer tilstand ved app-genstart",
                "📱 UI synkroniseres automatisk med afspiller-tilstand"
            )
        ),
        ChangelogEntry(
            version = "0.0.5",
            build = "10",
            features = listOf(
                "📜 Auto-scroll i lyrics viewer",
                "🎯 Følg automatisk knap med visuel feedback",
                "⚡ Smooth scrolling til aktuel linje",
                "🔧 Forbedret lyrics performance med LazyColumn"
            )
        ),
        ChangelogEntry(
            version = "0.0.4",
            build = "9",
            features = listOf(
                "🔤 Specialtegn i filnavne understøttes",
                "📂 Forbedret håndtering af &, +, # i både rødder og undermapper",
                "🎵 SRT filer findes nu korrekt i alle mapper",
                "🐛 Fejlrettelser i URL encoding"
            )
        ),
        ChangelogEntry(
            version = "0.0.3",
            build = "7-8",
            features = listOf(
                "🎤 SRT lyrics support implementeret",
                "📝 Automatisk lyrik-indlæsning fra SRT filer",
                "⏰ Tidssynkroniseret tekst-visning",
                "🔍 Omfattende debug logging tilføjet"
            )
        ),
        ChangelogEntry(
            version = "0.0.2",
            build = "4-6",
            features = listOf(
                "🌐 Komplet internationalisering (Dansk/Engelsk)",
                "🏳️ Automatisk sprogdetection baseret på system",
                "🇩🇰 Danske flag-ikoner og sprogvælger",
                "🔄 Automatisk app-genstart ved sprogskift",
                "🎨 Dark/Light theme support"
            )
        ),
        ChangelogEntry(
            version = "0.0.1",
            build = "1-3",
            features = listOf(
                "🎵 Grundlæggende musikafspiller funktionalitet",
                "📱 Material Design 3 UI",
                "⭐ Favoritter system",
                "📂 Mappe-browsing fra server",
                "🔊 Waveform visualisering",
                "🎚️ Player kontroller (play, pause, skip)",
                "🎨 Cover art display",
                "🔄 Shuffle og autoplay funktioner"
            )
        )
    )
}
