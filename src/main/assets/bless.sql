INSERT INTO bless (book, chapter, verse, sent) VALUES (40, 1, 2, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (41, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (42, 1, 3, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (43, 2, 1, 0);
