-- pool.sql: the static test data of the app (parameters, units, scenario groups, scenarios and
-- their states). The build makes the asset from it:
--   sqlite3 target/assets/pool.sqlite < src/main/sql/pool.sql
-- zalmetix/MzStaticDB copies the asset to the app's files and is the only reader (read-only).
-- Columns read by index (cursor.getXxx(n)) are marked "col n": keep their positions.
-- Ids are INTEGER: MzStaticDB binds them as text and quotes some ('5'), which INTEGER affinity matches.
-- Language ids as MzStaticDB.getStateLangInt maps the language codes: 1000 en, 1001 de. Texts are
-- in English and German; the other languages of the app's list show the English ones.
-- Scenario ids lie in 0..9999, the band of revision-0 devices (MzStaticDB.getSzMin/getSzMax,
-- PrimelabDevice.getDeviceRevision); a device of revision r would read base id + r*10000.
-- Water-care products are not here: they live in the phone's own database (DatabaseHandler).

BEGIN;

-- Units. Read by GetWasserGueteParameter, getAllWaterparameters* (col 1 = name) and
-- getAlternativeUnitList (by name).
CREATE TABLE Einheit (
	idEinheit INTEGER PRIMARY KEY,	-- col 0
	Einheit TEXT			-- col 1: unit name
);
INSERT INTO Einheit VALUES (1, 'mg/l CaCO3');
INSERT INTO Einheit VALUES (2, '°dH');
INSERT INTO Einheit VALUES (3, '°f');
INSERT INTO Einheit VALUES (4, 'mmol/l');
INSERT INTO Einheit VALUES (5, 'mg/l');
INSERT INTO Einheit VALUES (6, 'g/l');
INSERT INTO Einheit VALUES (7, '°C');
INSERT INTO Einheit VALUES (8, '°F');
INSERT INTO Einheit VALUES (9, 'pH');
INSERT INTO Einheit VALUES (11, 'ppm');

-- Unit conversions: value in target unit = value * Faktor + Offset. Read by
-- getAlternativeUnitList (ReportDetails cycles through them on a tap of the result).
-- Einheit_idEinheit is the source unit and must exist only in this table (unqualified in the query).
CREATE TABLE Umrechnungen (
	Einheit_idEinheit INTEGER,	-- source unit
	Einheit_idEinheit1 INTEGER,	-- target unit (joined with Einheit)
	Faktor REAL,
	"Offset" REAL
);
INSERT INTO Umrechnungen VALUES (1, 2, 0.056, 0);	-- mg/l CaCO3 -> °dH
INSERT INTO Umrechnungen VALUES (1, 3, 0.1, 0);		-- mg/l CaCO3 -> °f
INSERT INTO Umrechnungen VALUES (1, 4, 0.01, 0);	-- mg/l CaCO3 -> mmol/l
INSERT INTO Umrechnungen VALUES (5, 6, 0.001, 0);	-- mg/l -> g/l
INSERT INTO Umrechnungen VALUES (5, 11, 1, 0);		-- mg/l -> ppm
INSERT INTO Umrechnungen VALUES (7, 8, 1.8, 32);	-- °C -> °F

-- Water parameters, the values a scenario's Result state gives. Read by GetWasserGueteParameter
-- (by name: limits, unit, resolutions) and getAllWaterparameters* (col 0 id, col 3 unit).
-- The limits are text: a number, or -unendlich/-infinity/-Infinity and unendlich/infinity/Infinity.
-- Statemachine.Result reports values above LimitMax as +Infinity and below LimitMin as -Infinity.
-- Its names are in wpm_lang; it must have no text_long/text_short columns of its own.
CREATE TABLE Wassergueteparameter (
	idWassergueteparameter INTEGER PRIMARY KEY,	-- col 0
	LimitMin TEXT,
	LimitMax TEXT,
	Einheit_idEinheit INTEGER,	-- col 3 (read by index and by name)
	resolution_abs REAL,
	resolution_rel REAL
);
INSERT INTO Wassergueteparameter VALUES (101, '0', '200', 1, 1, 0);	-- total alkalinity
INSERT INTO Wassergueteparameter VALUES (102, '0', '500', 1, 1, 0);	-- calcium hardness
INSERT INTO Wassergueteparameter VALUES (103, '6.5', '8.4', 9, 0.01, 0);	-- pH
INSERT INTO Wassergueteparameter VALUES (104, '0', '2000', 5, 1, 0);	-- TDS
INSERT INTO Wassergueteparameter VALUES (105, '0', '50', 7, 0.1, 0);	-- temperature

-- Parameter names per language, joined on parameterid by the same readers. A language without
-- rows gives the parameter no names and limits 0/0.
CREATE TABLE wpm_lang (
	parameterid INTEGER,
	languageid INTEGER,
	text_long TEXT,
	text_short TEXT
);
INSERT INTO wpm_lang VALUES (101, 1000, 'Total alkalinity', 'TA');
INSERT INTO wpm_lang VALUES (101, 1001, 'Gesamtalkalität', 'TA');
INSERT INTO wpm_lang VALUES (102, 1000, 'Calcium hardness', 'CH');
INSERT INTO wpm_lang VALUES (102, 1001, 'Calciumhärte', 'CH');
INSERT INTO wpm_lang VALUES (103, 1000, 'pH value', 'pH');
INSERT INTO wpm_lang VALUES (103, 1001, 'pH-Wert', 'pH');
INSERT INTO wpm_lang VALUES (104, 1000, 'Total dissolved solids', 'TDS');
INSERT INTO wpm_lang VALUES (104, 1001, 'Gelöste Feststoffe', 'TDS');
INSERT INTO wpm_lang VALUES (105, 1000, 'Water temperature', 'Temp');
INSERT INTO wpm_lang VALUES (105, 1001, 'Wassertemperatur', 'Temp');
-- The other languages of the app's list (1002 fr, 1003 es, 1004 ru, 1005 cn, 1006 tr, 1007 nl)
-- take the English names.
INSERT INTO wpm_lang SELECT parameterid, l.id, text_long, text_short FROM wpm_lang,
	(SELECT 1002 AS id UNION SELECT 1003 UNION SELECT 1004 UNION SELECT 1005 UNION SELECT 1006 UNION SELECT 1007) l
	WHERE languageid = 1000;

-- Scenario list, one row per scenario and language code. Read by getAllScenarioGroups (Group_ID,
-- Group_name, Group_Unit by name; Wpm, WpmDetail, Parameters, ReportDetails) and getAllScenarios*
-- (col 0 id, col 1 name, col 4 group name, col 6 group id; Parameters, RemoteControl, Measurement,
-- ManualMeasurement, AccountDetails, ReportDetails). A group keeps one Group_ID and Group_Unit.
-- Group 4 is the group a new water-care product starts in (Wasserpflegemittel).
-- 5, 56, 302, 300 and 38 are the ids AccountDetails' index wizard looks for (alkalinity, calcium
-- hardness, TDS, temperature, pH); Measurement falls back to the name '05-Alkalinit-M-tab' in
-- every language, so that name is not translated. Names must not contain '_' (Parameters' tag).
CREATE TABLE View_SzenarioList (
	idSzenario INTEGER,	-- col 0
	Text_sze TEXT,		-- col 1: scenario name
	Sprache TEXT,		-- language code: 'en', 'de'
	group_pos INTEGER,	-- list order
	Group_name TEXT,	-- col 4
	Group_Unit TEXT,
	Group_ID INTEGER	-- col 6
);
INSERT INTO View_SzenarioList VALUES (5, '05-Alkalinit-M-tab', 'en', 1, 'Alkalinity & hardness', 'mg/l CaCO3', 2);
INSERT INTO View_SzenarioList VALUES (5, '05-Alkalinit-M-tab', 'de', 1, 'Alkalinität & Härte', 'mg/l CaCO3', 2);
INSERT INTO View_SzenarioList VALUES (56, 'Calcium hardness (tablet)', 'en', 2, 'Alkalinity & hardness', 'mg/l CaCO3', 2);
INSERT INTO View_SzenarioList VALUES (56, 'Calciumhärte (Tablette)', 'de', 2, 'Alkalinität & Härte', 'mg/l CaCO3', 2);
INSERT INTO View_SzenarioList VALUES (38, 'pH (phenol red)', 'en', 3, 'pH value', 'pH', 4);
INSERT INTO View_SzenarioList VALUES (38, 'pH (Phenolrot)', 'de', 3, 'pH-Wert', 'pH', 4);
INSERT INTO View_SzenarioList VALUES (302, 'TDS (conductivity)', 'en', 4, 'Sensors', '-', 3);
INSERT INTO View_SzenarioList VALUES (302, 'TDS (Leitfähigkeit)', 'de', 4, 'Sensoren', '-', 3);
INSERT INTO View_SzenarioList VALUES (300, 'Temperature', 'en', 5, 'Sensors', '-', 3);
INSERT INTO View_SzenarioList VALUES (300, 'Temperatur', 'de', 5, 'Sensoren', '-', 3);
-- The other languages of the app's list take the English names.
INSERT INTO View_SzenarioList SELECT idSzenario, Text_sze, l.code, group_pos, Group_name, Group_Unit, Group_ID
	FROM View_SzenarioList, (SELECT 'fr' AS code UNION SELECT 'es' UNION SELECT 'ru' UNION SELECT 'cn'
	UNION SELECT 'tr' UNION SELECT 'nl') l WHERE Sprache = 'en';

-- Scenario states, one row per state (Position, from 1). Read by getScenarioStates (cols 0-5 and 8;
-- Measurement, ManualMeasurement, Parameters' range via getSZminMax) and getSzenarioReagent (Sorte by
-- Text_sze; Parameters). Rows with Sprache NULL serve every language. A reagent state has in
-- addition one row per language with the reagent (Sorte) and the localized scenario name (Text_sze);
-- those rows repeat cols 1-5 and 8 of the NULL row, as GROUP BY Position may pick any of them.
-- Funktionstyp is Statemachine's state type: 1 Print, 2 Wait, 3 AddPrint "Zero", 4 AddPrint "Test",
-- 7 MeasureInit, 8 Measure, 11 Polynom (jniWrapper.RegrPolynom), 15 InitCalc, 26 final Result,
-- 37 MeasureMode.
CREATE TABLE View_Szenario (
	Sorte TEXT,		-- col 0: reagent
	Funktionsname TEXT,	-- col 1
	Funktionstyp INTEGER,	-- col 2: state type
	Position INTEGER,	-- col 3
	Wassergueteparameter_idWassergueteparameter INTEGER,	-- col 4: Result parameter, 0 none
	Text TEXT,		-- col 5 (replaced by the ZustandSprachen text)
	Szenario_idSzenario INTEGER,
	Sprache TEXT,
	Funktionen_idFunktionen INTEGER,	-- col 8: key of Koeffizienten/Adressen
	Text_sze TEXT
);

-- Coefficient and address lists of the states, read by getDoubleList in KoeffPosition order.
CREATE TABLE Funktionen (
	idFunktionen INTEGER PRIMARY KEY
);
CREATE TABLE Koeffizienten (
	Funktionen_idFunktionen INTEGER,
	KoeffPosition INTEGER,
	Value REAL
);
CREATE TABLE Adressen (
	Funktionen_idFunktionen INTEGER,
	KoeffPosition INTEGER,
	Value REAL
);

-- States by scenario and position (getStateId), and their texts per language id
-- (getScenarioStateLanguage; Measurement shows them).
CREATE TABLE Zustand (
	idZustand INTEGER PRIMARY KEY,
	Szenario_idSzenario INTEGER,
	Position INTEGER
);
CREATE TABLE Zustand_has_ZustandSprachen (
	Zustand_idZustand INTEGER,			-- col 0
	ZustandSprachen_idZustandSprachen INTEGER	-- col 1
);
CREATE TABLE ZustandSprachen (
	idZustandSprachen INTEGER PRIMARY KEY,
	Sprache_idSprache INTEGER,
	Text_zust TEXT
);

-- Every state of scenario s at position p has Funktionen id = Zustand id = s*100+p; its texts
-- have ids (s*100+p)*10 for en and +1 for de.
--
-- Photometric scenarios (5, 56, 38): zero measurement, reagent, wait, test measurement; InitCalc 1,2
-- adds delta 0 = zero - test (address 32*32+k) and delta 1 = test/zero (address 33*32+k, the
-- transmittance T of channel k); Polynom takes coefficients (degree, c0, c1, ...) and the address
-- of T, and the result is c0 + c1*T + c2*T^2 ...
--   5  alkalinity:       T of channel 4 (address 1060), degree 1: 200 - 200*T        (0..200 mg/l CaCO3)
--   56 calcium hardness: T of channel 3 (address 1059), degree 2: 500 - 600*T + 100*T^2 (0..500)
--   38 pH:               T of channel 3 (address 1059), degree 1: 8.6 - 2*T           (6.5..8.4)
-- Sensor scenarios (302, 300): MeasureMode 1 (conductivity) or 2 (temperature), a measurement,
-- MeasureMode 0 (back to the photometer), Polynom on channel 0 of measurement 1 (address 32):
--   302 TDS:         degree 1: 0.65*v  (v in µS/cm; 0..2000 mg/l)
--   300 temperature: degree 1: v       (v in °C; 0..50)

-- 5: 05-Alkalinit-M-tab (reagent name alike in both languages, so one NULL row carries it)
INSERT INTO View_Szenario VALUES (NULL, 'AddPrint', 3, 1, 0, '', 5, NULL, 501, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureInit', 7, 2, 0, '', 5, NULL, 502, NULL);
INSERT INTO View_Szenario VALUES ('Alkalinity-M', 'AddPrint', 4, 3, 0, '', 5, NULL, 503, '05-Alkalinit-M-tab');
INSERT INTO View_Szenario VALUES (NULL, 'Wait', 2, 4, 0, '', 5, NULL, 504, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Measure', 8, 5, 0, '', 5, NULL, 505, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'InitCalc', 15, 6, 0, '', 5, NULL, 506, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Polynom', 11, 7, 0, '', 5, NULL, 507, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Result', 26, 8, 101, '', 5, NULL, 508, NULL);
INSERT INTO Koeffizienten VALUES (504, 1, 0);		-- wait for Next
INSERT INTO Adressen VALUES (506, 1, 1), (506, 2, 2);
INSERT INTO Koeffizienten VALUES (507, 1, 1), (507, 2, 200), (507, 3, -200);
INSERT INTO Adressen VALUES (507, 1, 1060);

-- 56: calcium hardness (two tablets in one step)
INSERT INTO View_Szenario VALUES (NULL, 'AddPrint', 3, 1, 0, '', 56, NULL, 5601, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureInit', 7, 2, 0, '', 56, NULL, 5602, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'AddPrint', 4, 3, 0, '', 56, NULL, 5603, NULL);
INSERT INTO View_Szenario VALUES ('Calcium H No.1', 'AddPrint', 4, 3, 0, '', 56, 'en', 5603, 'Calcium hardness (tablet)');
INSERT INTO View_Szenario VALUES ('Calcium H No.2', 'AddPrint', 4, 3, 0, '', 56, 'en', 5603, 'Calcium hardness (tablet)');
INSERT INTO View_Szenario VALUES ('Calcium H Nr.1', 'AddPrint', 4, 3, 0, '', 56, 'de', 5603, 'Calciumhärte (Tablette)');
INSERT INTO View_Szenario VALUES ('Calcium H Nr.2', 'AddPrint', 4, 3, 0, '', 56, 'de', 5603, 'Calciumhärte (Tablette)');
INSERT INTO View_Szenario VALUES (NULL, 'Wait', 2, 4, 0, '', 56, NULL, 5604, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Measure', 8, 5, 0, '', 56, NULL, 5605, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'InitCalc', 15, 6, 0, '', 56, NULL, 5606, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Polynom', 11, 7, 0, '', 56, NULL, 5607, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Result', 26, 8, 102, '', 56, NULL, 5608, NULL);
INSERT INTO Koeffizienten VALUES (5604, 1, 3);		-- 3 s reaction time
INSERT INTO Adressen VALUES (5606, 1, 1), (5606, 2, 2);
INSERT INTO Koeffizienten VALUES (5607, 1, 2), (5607, 2, 500), (5607, 3, -600), (5607, 4, 100);
INSERT INTO Adressen VALUES (5607, 1, 1059);

-- 38: pH
INSERT INTO View_Szenario VALUES (NULL, 'AddPrint', 3, 1, 0, '', 38, NULL, 3801, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureInit', 7, 2, 0, '', 38, NULL, 3802, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'AddPrint', 4, 3, 0, '', 38, NULL, 3803, NULL);
INSERT INTO View_Szenario VALUES ('Phenol Red', 'AddPrint', 4, 3, 0, '', 38, 'en', 3803, 'pH (phenol red)');
INSERT INTO View_Szenario VALUES ('Phenolrot', 'AddPrint', 4, 3, 0, '', 38, 'de', 3803, 'pH (Phenolrot)');
INSERT INTO View_Szenario VALUES (NULL, 'Wait', 2, 4, 0, '', 38, NULL, 3804, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Measure', 8, 5, 0, '', 38, NULL, 3805, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'InitCalc', 15, 6, 0, '', 38, NULL, 3806, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Polynom', 11, 7, 0, '', 38, NULL, 3807, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Result', 26, 8, 103, '', 38, NULL, 3808, NULL);
INSERT INTO Koeffizienten VALUES (3804, 1, 0);		-- wait for Next
INSERT INTO Adressen VALUES (3806, 1, 1), (3806, 2, 2);
INSERT INTO Koeffizienten VALUES (3807, 1, 1), (3807, 2, 8.6), (3807, 3, -2);
INSERT INTO Adressen VALUES (3807, 1, 1059);

-- 302: TDS
INSERT INTO View_Szenario VALUES (NULL, 'Print', 1, 1, 0, '', 302, NULL, 30201, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureMode', 37, 2, 0, '', 302, NULL, 30202, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Measure', 8, 3, 0, '', 302, NULL, 30203, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureMode', 37, 4, 0, '', 302, NULL, 30204, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Polynom', 11, 5, 0, '', 302, NULL, 30205, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Result', 26, 6, 104, '', 302, NULL, 30206, NULL);
INSERT INTO Koeffizienten VALUES (30202, 1, 1), (30204, 1, 0);
INSERT INTO Koeffizienten VALUES (30205, 1, 1), (30205, 2, 0), (30205, 3, 0.65);
INSERT INTO Adressen VALUES (30205, 1, 32);

-- 300: temperature
INSERT INTO View_Szenario VALUES (NULL, 'Print', 1, 1, 0, '', 300, NULL, 30001, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureMode', 37, 2, 0, '', 300, NULL, 30002, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Measure', 8, 3, 0, '', 300, NULL, 30003, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'MeasureMode', 37, 4, 0, '', 300, NULL, 30004, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Polynom', 11, 5, 0, '', 300, NULL, 30005, NULL);
INSERT INTO View_Szenario VALUES (NULL, 'Result', 26, 6, 105, '', 300, NULL, 30006, NULL);
INSERT INTO Koeffizienten VALUES (30002, 1, 2), (30004, 1, 0);
INSERT INTO Koeffizienten VALUES (30005, 1, 1), (30005, 2, 0), (30005, 3, 1);
INSERT INTO Adressen VALUES (30005, 1, 32);

INSERT INTO Funktionen SELECT DISTINCT Funktionen_idFunktionen FROM View_Szenario;
INSERT INTO Zustand SELECT DISTINCT Funktionen_idFunktionen, Szenario_idSzenario, Position FROM View_Szenario;

-- Texts of the states the user sees (Print, AddPrint, Wait).
INSERT INTO ZustandSprachen VALUES (5010, 1000, 'Fill the cuvette with 10 ml sample water, close it, insert it and press Zero.');
INSERT INTO ZustandSprachen VALUES (5011, 1001, 'Küvette mit 10 ml Probenwasser füllen, verschließen, einsetzen und Zero drücken.');
INSERT INTO ZustandSprachen VALUES (5030, 1000, 'Add one Alkalinity-M tablet, crush it and mix until dissolved. Insert the cuvette and press Test.');
INSERT INTO ZustandSprachen VALUES (5031, 1001, 'Eine Alkalinity-M Tablette zugeben, zerdrücken und lösen. Küvette einsetzen und Test drücken.');
INSERT INTO ZustandSprachen VALUES (5040, 1000, 'Wait until the tablet has dissolved completely, then press Next.');
INSERT INTO ZustandSprachen VALUES (5041, 1001, 'Warten, bis die Tablette ganz gelöst ist, dann Weiter drücken.');
INSERT INTO ZustandSprachen VALUES (56010, 1000, 'Fill the cuvette with 10 ml sample water, close it, insert it and press Zero.');
INSERT INTO ZustandSprachen VALUES (56011, 1001, 'Küvette mit 10 ml Probenwasser füllen, verschließen, einsetzen und Zero drücken.');
INSERT INTO ZustandSprachen VALUES (56030, 1000, 'Add one Calcium H No.1 tablet, then one No.2 tablet, crush and mix. Insert the cuvette and press Test.');
INSERT INTO ZustandSprachen VALUES (56031, 1001, 'Eine Calcium H Nr.1 Tablette, dann eine Nr.2 Tablette zugeben, zerdrücken und mischen. Küvette einsetzen und Test drücken.');
INSERT INTO ZustandSprachen VALUES (56040, 1000, 'Reaction time');
INSERT INTO ZustandSprachen VALUES (56041, 1001, 'Reaktionszeit');
INSERT INTO ZustandSprachen VALUES (38010, 1000, 'Fill the cuvette with 10 ml sample water, close it, insert it and press Zero.');
INSERT INTO ZustandSprachen VALUES (38011, 1001, 'Küvette mit 10 ml Probenwasser füllen, verschließen, einsetzen und Zero drücken.');
INSERT INTO ZustandSprachen VALUES (38030, 1000, 'Add one Phenol Red tablet, crush it and mix until dissolved. Insert the cuvette and press Test.');
INSERT INTO ZustandSprachen VALUES (38031, 1001, 'Eine Phenolrot Tablette zugeben, zerdrücken und lösen. Küvette einsetzen und Test drücken.');
INSERT INTO ZustandSprachen VALUES (38040, 1000, 'Mix once more, then press Next.');
INSERT INTO ZustandSprachen VALUES (38041, 1001, 'Noch einmal mischen, dann Weiter drücken.');
INSERT INTO ZustandSprachen VALUES (302010, 1000, 'Rinse the probe, immerse it in the sample and press Next.');
INSERT INTO ZustandSprachen VALUES (302011, 1001, 'Sonde spülen, in die Probe tauchen und fortfahren.');
INSERT INTO ZustandSprachen VALUES (300010, 1000, 'Immerse the probe in the sample and press Next.');
INSERT INTO ZustandSprachen VALUES (300011, 1001, 'Sonde in die Probe tauchen und fortfahren.');
INSERT INTO Zustand_has_ZustandSprachen SELECT idZustandSprachen / 10, idZustandSprachen FROM ZustandSprachen;

COMMIT;
