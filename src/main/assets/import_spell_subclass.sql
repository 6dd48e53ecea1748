INSERT INTO spell_subclase (id_spell,id_subclase,level) VALUES (3,9,1);
INSERT INTO spell_subclase (id_spell,id_subclase,level) VALUES (5,10,3);
