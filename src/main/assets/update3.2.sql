INSERT INTO school (name) VALUES ('Abjuration');
INSERT INTO school (name) VALUES ('Conjuration');
INSERT INTO school (name) VALUES ('Divination');
INSERT INTO school (name) VALUES ('Enchantment');
INSERT INTO school (name) VALUES ('Evocation');
INSERT INTO school (name) VALUES ('Illusion');
INSERT INTO school (name) VALUES ('Necromancy');
INSERT INTO school (name) VALUES ('Transmutation');
