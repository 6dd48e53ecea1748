INSERT INTO race (_id,name,subrace) VALUES (1,'Human',0);
INSERT INTO race (_id,name,subrace) VALUES (2,'Elf',0);
INSERT INTO race (_id,name,subrace) VALUES (3,'Wood Elf',2);
INSERT INTO book (name,abreviatura) VALUES ('First Sample Book','FSB');
INSERT INTO book (name,abreviatura) VALUES ('Second Sample Book','SSB');
