-- Prebuilt database of the app, copied by QuizDatabaseManager from
-- src/main/assets/Android-QuizFlags-Database.sqlite on first start.
-- Rebuild the asset with src/main/sql/build-database.sh (needs sqlite3).
--
-- Every model reads every column of its table by name, so all columns must exist. _id is the
-- rowid alias; *_ID link columns are INTEGER (QuestionCategory compares them with a quoted
-- id); booleans are 0/1; archived objects are SQLObjectArchiver JSON text.

PRAGMA user_version = 5;

CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE "User" (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  avatarDigest TEXT, email TEXT, login TEXT, pushToken TEXT, uid TEXT,
  userFriends TEXT,
  userNotifiedWrongPlatformVersion INTEGER DEFAULT 0,
  Learner_learner_ID INTEGER DEFAULT 0);

CREATE TABLE Learner (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  bestScore INTEGER DEFAULT -1, currentRightAnswersSeries INTEGER DEFAULT 0,
  currentScore INTEGER DEFAULT 0, lastPushRefreshTimestamp INTEGER DEFAULT 0,
  level INTEGER DEFAULT 1, maxRightAnswersSeries INTEGER DEFAULT 0,
  quizCount INTEGER DEFAULT 0, ranking INTEGER DEFAULT 0, totalScore INTEGER DEFAULT 0,
  uid TEXT, worstScore INTEGER DEFAULT -1, User_user_ID INTEGER DEFAULT 0);

CREATE TABLE Training (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  version INTEGER DEFAULT 0, uid TEXT, title TEXT, timestamp INTEGER DEFAULT 0,
  position INTEGER DEFAULT 0, image TEXT, defaultLanguageCode TEXT,
  currentLanguageCode TEXT, availableLanguagesCodes TEXT,
  accessible INTEGER DEFAULT 0, TrainingUpdate_update_ID INTEGER DEFAULT 0);

CREATE TABLE TrainingUpdate (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  version INTEGER DEFAULT 0, userNotifiedNotEnoughSpace INTEGER DEFAULT 0,
  updateSize INTEGER DEFAULT 0, trainingManifest TEXT,
  Training_training_ID INTEGER DEFAULT 0, status INTEGER DEFAULT 0, rootURL TEXT,
  requiredPlatformVersion INTEGER DEFAULT 0, downloadedSize INTEGER DEFAULT 0,
  changelog TEXT, assetsManifest TEXT);

CREATE TABLE QuestionCategory (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT, name TEXT, unlocked INTEGER DEFAULT 0, position INTEGER DEFAULT 0,
  tag TEXT, productIdentifier TEXT, image TEXT, timestamp INTEGER DEFAULT 0,
  completed INTEGER DEFAULT 0, progress REAL DEFAULT 0, quizCount INTEGER DEFAULT 0,
  score INTEGER DEFAULT 0, answeredQuestions INTEGER DEFAULT 0,
  questionsCount INTEGER DEFAULT 0,
  QuizConfiguration_quizConfiguration_ID INTEGER DEFAULT 0,
  Training_training_ID INTEGER DEFAULT 0);

CREATE TABLE Question (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  comment TEXT, commentImage TEXT, commentLink TEXT, image TEXT,
  position INTEGER DEFAULT 0, presentedCount INTEGER NOT NULL DEFAULT 0,
  question TEXT, rightAnswered INTEGER NOT NULL DEFAULT 0, tag TEXT, uid TEXT,
  QuestionCategory_questionCategory_ID INTEGER DEFAULT 0,
  Answer_rightAnswer_ID INTEGER DEFAULT 0);

CREATE TABLE Answer (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT, caption TEXT, position INTEGER DEFAULT 0,
  Question_question_ID INTEGER DEFAULT 0);

CREATE TABLE Badge (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT, condition TEXT, scoreBonus INTEGER DEFAULT 0, type INTEGER DEFAULT 0,
  unlocked INTEGER DEFAULT 0, Training_training_ID INTEGER DEFAULT 0);

CREATE TABLE QuizConfiguration (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  drawMethod TEXT, maxRunCout INTEGER DEFAULT 0, endDate INTEGER,
  quizEndCondition TEXT, quizDuration INTEGER DEFAULT 0, startDate INTEGER,
  quizQuestionsCount INTEGER DEFAULT 0,
  QuestionCategory_questionCategory_ID INTEGER DEFAULT 0);

CREATE TABLE "Session" (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  activityId TEXT, badges TEXT, canBeUploaded INTEGER DEFAULT 0, created INTEGER DEFAULT 0,
  duelData TEXT, duelMessage TEXT, hostSessionId TEXT, uid TEXT, learnerId TEXT,
  level INTEGER DEFAULT 0, opponentId TEXT, points INTEGER DEFAULT 0, progress REAL DEFAULT 0,
  questions TEXT, score INTEGER DEFAULT 0, time REAL DEFAULT 0, type TEXT,
  uploading INTEGER DEFAULT 0);

CREATE INDEX Question_category_idx ON Question(QuestionCategory_questionCategory_ID);
CREATE INDEX Answer_question_idx ON Answer(Question_question_ID);


-- Content, as the app's own importer (QuestionCategory.updateQuestionsWithData,
-- Question.didConfigureWithMap, QuestionCategory.generateBadges) would store the English files
-- of assets/database/en: same uids, answer1 of each question is the right answer, answers
-- positioned in alphabetical order.
BEGIN TRANSACTION;
INSERT INTO Training (_id, version, uid, title, timestamp, position, image, defaultLanguageCode, currentLanguageCode, availableLanguagesCodes, accessible, TrainingUpdate_update_ID)
VALUES (1, 1, 'quiz-flags-duel', 'Quiz Flags Duel', 1, 0, NULL, 'en', 'en', '{"data":{"list":[{"data":"en","archivableObject":false},{"data":"fr","archivableObject":false}]},"class":"com.cylelix.quiz.core.utils.ArchivableList"}', 1, 0);

-- Category Europe
INSERT INTO QuestionCategory (_id, uid, name, unlocked, position, tag, productIdentifier, image, timestamp, completed, progress, quizCount, score, answeredQuestions, questionsCount, QuizConfiguration_quizConfiguration_ID, Training_training_ID)
VALUES (1, 'category-europe', 'Europe', 1, 0, 'europe', NULL, 'picto_category_europe', 1, 0, 0.0, 0, 0, 0, 8, 0, 1);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (1, 'Capital: Paris.', NULL, NULL, 'flags/fr.png', 0, 0, 'Which country has this flag?', 0, 'europe', 'flag-fr', 1, 1);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (1, 'flag-fr-answer1', 'France', 1, 1), (2, 'flag-fr-answer2', 'Italy', 2, 1), (3, 'flag-fr-answer3', 'Belgium', 0, 1);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (2, 'Capital: Berlin.', NULL, NULL, 'flags/de.png', 1, 0, 'Which country has this flag?', 0, 'europe', 'flag-de', 1, 4);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (4, 'flag-de-answer1', 'Germany', 2, 2), (5, 'flag-de-answer2', 'Belgium', 1, 2), (6, 'flag-de-answer3', 'Austria', 0, 2);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (3, 'Capital: Rome.', NULL, NULL, 'flags/it.png', 2, 0, 'Which country has this flag?', 0, 'europe', 'flag-it', 1, 7);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (7, 'flag-it-answer1', 'Italy', 2, 3), (8, 'flag-it-answer2', 'Ireland', 1, 3), (9, 'flag-it-answer3', 'Hungary', 0, 3);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (4, 'Capital: Brussels.', NULL, NULL, 'flags/be.png', 3, 0, 'Which country has this flag?', 0, 'europe', 'flag-be', 1, 10);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (10, 'flag-be-answer1', 'Belgium', 0, 4), (11, 'flag-be-answer2', 'Germany', 2, 4), (12, 'flag-be-answer3', 'France', 1, 4);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (5, 'Capital: Amsterdam.', NULL, NULL, 'flags/nl.png', 4, 0, 'Which country has this flag?', 0, 'europe', 'flag-nl', 1, 13);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (13, 'flag-nl-answer1', 'Netherlands', 2, 5), (14, 'flag-nl-answer2', 'France', 1, 5), (15, 'flag-nl-answer3', 'Austria', 0, 5);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (6, 'Capital: Vienna.', NULL, NULL, 'flags/at.png', 5, 0, 'Which country has this flag?', 0, 'europe', 'flag-at', 1, 16);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (16, 'flag-at-answer1', 'Austria', 0, 6), (17, 'flag-at-answer2', 'Netherlands', 2, 6), (18, 'flag-at-answer3', 'Hungary', 1, 6);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (7, 'Capital: Dublin.', NULL, NULL, 'flags/ie.png', 6, 0, 'Which country has this flag?', 0, 'europe', 'flag-ie', 1, 19);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (19, 'flag-ie-answer1', 'Ireland', 1, 7), (20, 'flag-ie-answer2', 'Italy', 2, 7), (21, 'flag-ie-answer3', 'Hungary', 0, 7);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (8, 'Capital: Budapest.', NULL, NULL, 'flags/hu.png', 7, 0, 'Which country has this flag?', 0, 'europe', 'flag-hu', 1, 22);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (22, 'flag-hu-answer1', 'Hungary', 0, 8), (23, 'flag-hu-answer2', 'Italy', 2, 8), (24, 'flag-hu-answer3', 'Ireland', 1, 8);

-- Category Americas
INSERT INTO QuestionCategory (_id, uid, name, unlocked, position, tag, productIdentifier, image, timestamp, completed, progress, quizCount, score, answeredQuestions, questionsCount, QuizConfiguration_quizConfiguration_ID, Training_training_ID)
VALUES (2, 'category-americas', 'Americas', 1, 1, 'americas', NULL, 'picto_category_americas', 1, 0, 0.0, 0, 0, 0, 8, 0, 1);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (9, 'Capital: Bogota.', NULL, NULL, 'flags/co.png', 0, 0, 'Which country has this flag?', 0, 'americas', 'flag-co', 2, 25);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (25, 'flag-co-answer1', 'Colombia', 1, 9), (26, 'flag-co-answer2', 'Bolivia', 0, 9), (27, 'flag-co-answer3', 'Peru', 2, 9);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (10, 'Capital: Lima.', NULL, NULL, 'flags/pe.png', 1, 0, 'Which country has this flag?', 0, 'americas', 'flag-pe', 2, 28);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (28, 'flag-pe-answer1', 'Peru', 2, 10), (29, 'flag-pe-answer2', 'Canada', 0, 10), (30, 'flag-pe-answer3', 'Mexico', 1, 10);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (11, 'Capital: Sucre.', NULL, NULL, 'flags/bo.png', 2, 0, 'Which country has this flag?', 0, 'americas', 'flag-bo', 2, 31);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (31, 'flag-bo-answer1', 'Bolivia', 0, 11), (32, 'flag-bo-answer2', 'Colombia', 2, 11), (33, 'flag-bo-answer3', 'Chile', 1, 11);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (12, 'Capital: Buenos Aires.', NULL, NULL, 'flags/ar.png', 3, 0, 'Which country has this flag?', 0, 'americas', 'flag-ar', 2, 34);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (34, 'flag-ar-answer1', 'Argentina', 0, 12), (35, 'flag-ar-answer2', 'Honduras', 2, 12), (36, 'flag-ar-answer3', 'Chile', 1, 12);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (13, 'Capital: Mexico City.', NULL, NULL, 'flags/mx.png', 4, 0, 'Which country has this flag?', 0, 'americas', 'flag-mx', 2, 37);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (37, 'flag-mx-answer1', 'Mexico', 1, 13), (38, 'flag-mx-answer2', 'Peru', 2, 13), (39, 'flag-mx-answer3', 'Bolivia', 0, 13);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (14, 'Capital: Ottawa.', NULL, NULL, 'flags/ca.png', 5, 0, 'Which country has this flag?', 0, 'americas', 'flag-ca', 2, 40);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (40, 'flag-ca-answer1', 'Canada', 1, 14), (41, 'flag-ca-answer2', 'Peru', 2, 14), (42, 'flag-ca-answer3', 'Argentina', 0, 14);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (15, 'Capital: Tegucigalpa.', NULL, NULL, 'flags/hn.png', 6, 0, 'Which country has this flag?', 0, 'americas', 'flag-hn', 2, 43);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (43, 'flag-hn-answer1', 'Honduras', 2, 15), (44, 'flag-hn-answer2', 'Argentina', 0, 15), (45, 'flag-hn-answer3', 'Colombia', 1, 15);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (16, 'Capital: Santiago.', NULL, NULL, 'flags/cl.png', 7, 0, 'Which country has this flag?', 0, 'americas', 'flag-cl', 2, 46);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (46, 'flag-cl-answer1', 'Chile', 0, 16), (47, 'flag-cl-answer2', 'Mexico', 2, 16), (48, 'flag-cl-answer3', 'Honduras', 1, 16);

-- Category Asia and Africa
INSERT INTO QuestionCategory (_id, uid, name, unlocked, position, tag, productIdentifier, image, timestamp, completed, progress, quizCount, score, answeredQuestions, questionsCount, QuizConfiguration_quizConfiguration_ID, Training_training_ID)
VALUES (3, 'category-asia-africa', 'Asia and Africa', 1, 2, 'asia_africa', NULL, 'picto_category_asia_africa', 1, 0, 0.0, 0, 0, 0, 8, 0, 1);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (17, 'Capital: Tokyo.', NULL, NULL, 'flags/jp.png', 0, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-jp', 3, 49);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (49, 'flag-jp-answer1', 'Japan', 2, 17), (50, 'flag-jp-answer2', 'Bangladesh', 0, 17), (51, 'flag-jp-answer3', 'Indonesia', 1, 17);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (18, 'Capital: Dhaka.', NULL, NULL, 'flags/bd.png', 1, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-bd', 3, 52);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (52, 'flag-bd-answer1', 'Bangladesh', 0, 18), (53, 'flag-bd-answer2', 'Japan', 2, 18), (54, 'flag-bd-answer3', 'India', 1, 18);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (19, 'Capital: Jakarta.', NULL, NULL, 'flags/id.png', 2, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-id', 3, 55);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (55, 'flag-id-answer1', 'Indonesia', 0, 19), (56, 'flag-id-answer2', 'Thailand', 2, 19), (57, 'flag-id-answer3', 'Japan', 1, 19);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (20, 'Capital: Bangkok.', NULL, NULL, 'flags/th.png', 3, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-th', 3, 58);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (58, 'flag-th-answer1', 'Thailand', 2, 20), (59, 'flag-th-answer2', 'Indonesia', 1, 20), (60, 'flag-th-answer3', 'India', 0, 20);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (21, 'Capital: New Delhi.', NULL, NULL, 'flags/in.png', 4, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-in', 3, 61);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (61, 'flag-in-answer1', 'India', 1, 21), (62, 'flag-in-answer2', 'Bangladesh', 0, 21), (63, 'flag-in-answer3', 'Mali', 2, 21);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (22, 'Capital: Abuja.', NULL, NULL, 'flags/ng.png', 5, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-ng', 3, 64);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (64, 'flag-ng-answer1', 'Nigeria', 2, 22), (65, 'flag-ng-answer2', 'Mali', 1, 22), (66, 'flag-ng-answer3', 'Gabon', 0, 22);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (23, 'Capital: Bamako.', NULL, NULL, 'flags/ml.png', 6, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-ml', 3, 67);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (67, 'flag-ml-answer1', 'Mali', 1, 23), (68, 'flag-ml-answer2', 'Nigeria', 2, 23), (69, 'flag-ml-answer3', 'Gabon', 0, 23);
INSERT INTO Question (_id, comment, commentImage, commentLink, image, position, presentedCount, question, rightAnswered, tag, uid, QuestionCategory_questionCategory_ID, Answer_rightAnswer_ID)
VALUES (24, 'Capital: Libreville.', NULL, NULL, 'flags/ga.png', 7, 0, 'Which country has this flag?', 0, 'asia_africa', 'flag-ga', 3, 70);
INSERT INTO Answer (_id, uid, caption, position, Question_question_ID) VALUES (70, 'flag-ga-answer1', 'Gabon', 0, 24), (71, 'flag-ga-answer2', 'Mali', 1, 24), (72, 'flag-ga-answer3', 'Nigeria', 2, 24);

-- Badges: per category a speed badge (type 2, 20000 ms: badges.speedThreshold) and a flawless badge (type 1), as
-- QuestionCategory.generateBadges makes them; one quiz count (type 3) and one series (type 4) badge.
INSERT INTO Badge (_id, uid, condition, scoreBonus, type, unlocked, Training_training_ID) VALUES
  (1, 'TimeBadgeCondition-0-category-europe', '{"data":{"timeInterval":20000,"questionCategoryTag":"europe","questionCategoryUID":"category-europe"},"class":"com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition"}', 50, 2, 0, 1),
  (2, 'FlawlessBadgeCondition-0-category-europe', '{"data":{"QuestionCategoryTag":"europe","QuestionCategoryUID":"category-europe"},"class":"com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition"}', 20, 1, 0, 1),
  (3, 'TimeBadgeCondition-1-category-americas', '{"data":{"timeInterval":20000,"questionCategoryTag":"americas","questionCategoryUID":"category-americas"},"class":"com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition"}', 50, 2, 0, 1),
  (4, 'FlawlessBadgeCondition-1-category-americas', '{"data":{"QuestionCategoryTag":"americas","QuestionCategoryUID":"category-americas"},"class":"com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition"}', 20, 1, 0, 1),
  (5, 'TimeBadgeCondition-2-category-asia-africa', '{"data":{"timeInterval":20000,"questionCategoryTag":"asia_africa","questionCategoryUID":"category-asia-africa"},"class":"com.cylelix.quiz.core.data.badgeCondition.TimeBadgeCondition"}', 50, 2, 0, 1),
  (6, 'FlawlessBadgeCondition-2-category-asia-africa', '{"data":{"QuestionCategoryTag":"asia_africa","QuestionCategoryUID":"category-asia-africa"},"class":"com.cylelix.quiz.core.data.badgeCondition.FlawlessBadgeCondition"}', 20, 1, 0, 1),
  (7, 'QuizCountBadgeCondition-3', '{"data":{"QuizCount":3},"class":"com.cylelix.quiz.core.data.badgeCondition.QuizCountBadgeCondition"}', 30, 3, 0, 1),
  (8, 'SeriesLengthBadgeCondition-5', '{"data":{"seriesLength":5},"class":"com.cylelix.quiz.core.data.badgeCondition.SeriesLengthBadgeCondition"}', 30, 4, 0, 1);
COMMIT;
