-- The SQL Server stand-in's data (H2 in MSSQLServer mode): vista_stock as the plugin reads it.
CREATE TABLE IF NOT EXISTS vista_stock (codigo VARCHAR(50) PRIMARY KEY, precio DECIMAL(10, 2), descripcion VARCHAR(100), costo DECIMAL(10, 2), cantidad INT);
MERGE INTO vista_stock KEY (codigo) VALUES
    ('7790001000011', 1250.50, 'Yerba mate 1kg', 980.00, 24),
    ('7790001000028', 430.00, 'Galletitas de agua', NULL, 60),
    ('7790001000035', 2100.00, 'Aceite de girasol 1,5l', 1700.25, 0);
